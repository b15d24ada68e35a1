/*
 * Checks the network label NetworkUtil reports for each active network and subscriber ID set
 * through the Robolectric shadows. It also checks the Wi-Fi signal text HttpActivity gives for two
 * RSSI values.
 */
package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.evrerel.http.util.NetworkUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network column of the report rows, and the Wi-Fi signal. */
public class NetworkTest extends HttpTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the active network with a connected one of the given type and subtype; it stays
     * active until replaced.
     */
    private void active(int type, int subtype) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                        NetworkInfo.State.CONNECTED));
    }

    private String network() {
        return NetworkUtil.getCurrentNetworkUseMethoddispatchNetWorkTypes(context);
    }

    @Test
    public void namesWifiOrTheMobileGenerationByOperator() {
        // With nothing set, Robolectric's default active network gives EDGE.
        assertEquals("EDGE", network());

        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // The two subscriber IDs differ in their fifth digit and select different labels for the
        // mobile generation.
        shadowOf(telephony).setSubscriberId("460001234567890");
        active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("TD-LTE", network());
        shadowOf(telephony).setSubscriberId("460011234567890");
        active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals("WCDMA HSPA+", network());
        shadowOf(telephony).setSubscriberId(null);
        // With no subscriber ID, the HSPA+ network set above is still active and gets the bare
        // generation label.
        assertEquals("HSPA+", network());

        active(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("WIFI", network());
        // No active network at all yields UNKNOWN.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("UNKNOWN", network());
    }

    @Test
    public void wifiSignalIsTheRssiOrDashes() throws Exception {
        HttpActivity http = new HttpActivity();
        http.setup4test(context, bundle(write("case.json", params("03011").toString())));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(info).setRssi(-5);
        // An RSSI of -5 gives dashes, while -60 comes back as its number.
        assertEquals("--", http.getwifiSingal());
        shadowOf(info).setRssi(-60);
        assertEquals("-60", http.getwifiSingal());
        http.teardown4test();
    }
}
