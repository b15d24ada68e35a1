/*
 * Stand-in for the host test engine, which is not here; Robolectric stands in for Android. It does
 * the host's part and no more: builds the Bundle, calls the CapacityInterface methods in order and
 * prints what comes back. Run it on a parameter file of your own:
 *   mvn -q test -Dtest=HostExample -Dparams=samples/download.json [-DstopAfter=seconds]
 */
package com.evrerel.http.stubs;

import android.os.Bundle;

import com.evrerel.http.CapacityInterface;
import com.evrerel.http.HttpActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        File params = new File(System.getProperty("params", "samples/download.json")).getAbsoluteFile();
        File out = new File("target/host", params.getName());
        File temp = new File(out, "temp");
        temp.mkdirs();
        Bundle bundle = new Bundle();
        bundle.putString("taskItemParamPath", params.getPath());
        bundle.putString("taskItemOutputPath", new File(out, "host_summary.csv").getAbsolutePath());
        bundle.putString("taskItemTempPath", temp.getAbsolutePath());
        bundle.putString("OTSLanguageCode", System.getProperty("language", "en"));
        bundle.putString("TestDescription", "host example");
        bundle.putString("taskItemChildFileName", params.getName());

        CapacityInterface capability = new HttpActivity();
        System.out.println("setup4test: " + capability.setup4test(RuntimeEnvironment.getApplication(), bundle));
        capability.executeTest();
        long stopAt = System.currentTimeMillis() + Long.getLong("stopAfter", Long.MAX_VALUE / 2000) * 1000;
        while (!capability.isTestFinish()) {
            Thread.sleep(1000);
            if (System.currentTimeMillis() > stopAt) {
                System.out.println("stopTask");
                capability.stopTask();
                stopAt = Long.MAX_VALUE;
            }
            printNew(capability);
        }
        printNew(capability);
        System.out.println("final KPI: " + capability.obtainFinalKPI());
        capability.teardown4test();
    }

    private int events = 0;
    private String progress;
    private String section;

    /** Prints what is new since the last call. */
    private void printNew(CapacityInterface capability) {
        List<String> lines = capability.checkStatus2();
        for (; lines != null && events < lines.size(); events++) {
            System.out.println("event: " + lines.get(events));
        }
        print("summary", capability.obtainSummaryReportInfo());
        print("detail", capability.obtainDetailReportInfo());
        if (capability.obtainProgressKPI() != null && !capability.obtainProgressKPI().equals(progress)) {
            progress = capability.obtainProgressKPI();
            System.out.println("progress KPI: " + progress);
        }
        if (capability.obtainSectionKPI() != null && !capability.obtainSectionKPI().equals(section)) {
            section = capability.obtainSectionKPI();
            System.out.println("section KPI: " + section);
        }
    }

    private static void print(String what, List<String> lines) {
        for (String line : new ArrayList<>(lines)) {
            System.out.println(what + ": " + line);
        }
    }
}
