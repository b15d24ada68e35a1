/*
 * Inspects Android connectivity to answer whether any network is connected and to build a readable
 * label for the active one. For a mobile connection,
 * getCurrentNetworkUseMethoddispatchNetWorkTypes combines two lookups. switchToGetLocalNetworkType
 * turns the subtype code into a technology name and falls back to getcurrentNetworkNoWifi for
 * unlisted codes. getOperationInfo maps the SIM's IMSI prefix to an operator label, which then
 * refines some of those technology names. All methods are static and keep no state; each call
 * queries the system services afresh.
 */
package com.evrerel.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {

	/**
	 * Check if there is any connectivity
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any network in the CONNECTED state counts, not just the active one; a network that is
		// still CONNECTING does not, unlike the isConnectedOrConnecting test used when building
		// the label.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns "UNKNOWN" when no network is active, "WIFI" for Wi-Fi and a refined mobile label for
	 * mobile; any other connection type, such as Ethernet, also stays "UNKNOWN".
	 */
	public static String getCurrentNetworkUseMethoddispatchNetWorkTypes(
	Context mContext) {
		
		String network_type = "UNKNOWN";

		NetworkInfo active_network= ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();		
		
		// A connecting network passes this check and is labelled like a connected one.
		if(active_network == null || !active_network.isConnectedOrConnecting()){
			return network_type;
		} 

		if (active_network.getType()==ConnectivityManager.TYPE_WIFI) {
			network_type = "WIFI";
		} else if (active_network.getType() == ConnectivityManager.TYPE_MOBILE) {
			
			int currentType = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getSubtype();
			String localNetWorkType = switchToGetLocalNetworkType(currentType, mContext);
			String res = localNetWorkType;
			
			// The operator label is fetched before matching, but only the HSDPA, HSPA, HSPA+,
			// HSUPA, LTE and UMTS branches read it. They choose TD-SCDMA/TD-LTE or WCDMA/FDD-LTE
			// names according to which token the label contains.
			String operation = getOperationInfo(mContext);

			if (localNetWorkType.equalsIgnoreCase("1xRTT")) {
				res = "CDMA 1x";
			} else if (localNetWorkType.equalsIgnoreCase("CDMA")) {
				res = "CDMA";
			} else if (localNetWorkType.equalsIgnoreCase("EDGE")) {
				res = "EDGE";
			} else if (localNetWorkType.equalsIgnoreCase("eHRPD")) {
				res = "eHRPD";
			} else if (localNetWorkType.equalsIgnoreCase("EVDO rev. 0")) {
				res = "CDMA EVDO 0";
			} else if (localNetWorkType.equalsIgnoreCase("EVDO rev. A")) {
				res = "CDMA EVDO A";
			} else if (localNetWorkType.equalsIgnoreCase("EVDO rev. B")) {
				res = "CDMA EVDO B";
			} else if (localNetWorkType.equalsIgnoreCase("GPRS")) {
				res = "GPRS";
			} else if (localNetWorkType.equalsIgnoreCase("HSDPA")) {

				// Example: an IMSI starting 46001 yields a label from the second group, so subtype
				// code 8 maps to "HSDPA" and then to "WCDMA HSDPA"; with "N/A" no branch assigns
				// and res stays "HSDPA".
				if (operation.contains("CMCC")) {
					res = "TD-SCDMA HSDPA";
				} else if (operation.contains("CUCC")
						|| operation.contains("CMPAK")) {
					res = "WCDMA HSDPA";
				} else if (operation.contains("CTCC")) {

				}

			} else if (localNetWorkType.equalsIgnoreCase("HSPA")) {

				if (operation.contains("CMCC")) {
					res = "TD-SCDMA HSPA";
				} else if (operation.contains("CUCC")
						|| operation.contains("CMPAK")) {
					res = "WCDMA HSPA";
				} else if (operation.contains("CTCC")) {

				}
			} else if (localNetWorkType.equalsIgnoreCase("HSPA+")) {

				if (operation.contains("CMCC")) {
					res = "TD-SCDMA HSPA+";
				} else if (operation.contains("CUCC")
						|| operation.contains("CMPAK")) {
					res = "WCDMA HSPA+";
				} else if (operation.contains("CTCC")) {

				}
			} else if (localNetWorkType.equalsIgnoreCase("HSUPA")) {

				if (operation.contains("CMCC")) {
					res = "TD-SCDMA HSUPA";
				} else if (operation.contains("CUCC")
						|| operation.contains("CMPAK")) {
					res = "WCDMA HSUPA";
				} else if (operation.contains("CTCC")) {

				}
			} else if (localNetWorkType.equalsIgnoreCase("LTE")) {

				// LTE is the one technology where the third operator group also assigns, giving
				// "FDD-LTE" just as the second group does.
				if (operation.contains("CMCC")) {
					res = "TD-LTE";
				} else if (operation.contains("CUCC")
						|| operation.contains("CMPAK")) {
					res = "FDD-LTE";
				} else if (operation.contains("CTCC")) {
					res = "FDD-LTE";
				}
			} else if (localNetWorkType.equalsIgnoreCase("UMTS")) {

				if (operation.contains("CMCC")) {
					res = "TD-SCDMA";
				} else if (operation.contains("CUCC")
						|| operation.contains("CMPAK")) {
					res = "WCDMA";
				} else if (operation.contains("CTCC")) {

				}

			}

			// Names not matched above, such as "iDen", "TD-SCDMA", "UNKNOWN" or a fallback subtype
			// name, pass through unchanged.
			network_type = res;
		}

		return network_type;
	}

	/**
	 * Maps a mobile network subtype to its name; unknown subtypes fall back
	 * to the subtype name reported by the active network.
	 * 
	 * @param networkType
	 * @return
	 */
	private static String switchToGetLocalNetworkType(int networkType,
			Context mContext) {

		String s;
		// The cases are NetworkInfo.getSubtype() codes; 13 and 19 both map to "LTE", and code 0
		// gives "UNKNOWN" without consulting the fallback.
		switch (networkType) {
		case 1:
			s = "GPRS";
			break;

		case 2:
			s = "EDGE";
			break;

		case 4:
			s = "CDMA";
			break;

		case 5:
			s = "EVDO rev. 0";
			break;

		case 6:
			s = "EVDO rev. A";
			break;

		case 7:
			s = "1xRTT";
			break;

		case 3:
			s = "UMTS";
			break;

		case 8:
			s = "HSDPA";
			break;

		case 9:
			s = "HSUPA";
			break;

		case 10: 
			s = "HSPA";
			break;

		case 12:
			s = "EVDO rev. B";
			break;

		case 14:
			s = "eHRPD";
			break;

		case 15: 
			s = "HSPA+";
			break;

		case 11:
			s = "iDen";
			break;

		case 0:
			s = "UNKNOWN";
			break;

		case 13: 
		case 19:
			s = "LTE";
			break;

		case 17: 
			s = "TD-SCDMA";

			break;

		default:
			// Unlisted codes take the platform's own subtype name, or "UNKNOWN" when no network is
			// active or connecting.
			s = getcurrentNetworkNoWifi(mContext);
			break;

		}
		return s;
	}
	
	// 获取网络类型，不加WIFI。
	public static String getcurrentNetworkNoWifi(Context context) {
		// Unlike the label method, this has no Wi-Fi case; the active network's subtype name is
		// returned whatever the network's type.
		String network_type = "UNKNOWN";
		NetworkInfo active_network = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (active_network == null || !active_network.isConnectedOrConnecting()) {
			return network_type;
		} else {
			network_type = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo().getSubtypeName();
		}
		return network_type;
	}
	
    public static String getOperationInfo(Context context) {
        // A null context yields "N/A" without reaching the telephony service.
        if (context == null) {
            return "N/A";
        }
        TelephonyManager telephoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return getOperationInfo(telephoneManager);
    }
    
    public static String getOperationInfo(TelephonyManager tm) {
        String imsi = tm.getSubscriberId();
        String operationName = null;
        // A null IMSI or an unmatched prefix gives "N/A". Otherwise the outer test picks the
        // operator group, and the inner test records the exact two-digit code in the label; for
        // example, 46002 gives the first group's label ending in "(02)".
        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002")
                    || imsi.startsWith("46007")) {
                if (imsi.startsWith("46000")) {
                    operationName = "CMCC(00)";
                }
                if (imsi.startsWith("46002")) {
                    operationName = "CMCC(02)";
                }
                if (imsi.startsWith("46007")) {
                    operationName = "CMCC(07)";
                }
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                if (imsi.startsWith("46001")) {
                    operationName = "CUCC(01)";
                }
                if (imsi.startsWith("46006")) {
                    operationName = "CUCC(06)";
                }
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                if (imsi.startsWith("46003")) {
                    operationName = "CTCC(03)";
                }
                if (imsi.startsWith("46005")) {
                    operationName = "CTCC(05)";
                }
            } else if (imsi.startsWith("46020")) {
                operationName = "--(20)";
            } else if (imsi.startsWith("41004")) {
                operationName = "ZONG CMPAK(04)";
            } else {
                operationName = "N/A";
            }
        } else {
            operationName = "N/A";
        }
        return operationName;
    }


}
