/*
 * Reports the kind of the active connection as one of three VeridiumConstants strings.
 */
package com.drateria.mobilesdk.model.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drateria.mobilesdk.VeridiumConstants;

public class NetworkUtil {

    /**
     * The active connection as "WIFI" or "MOBILE"; "NOT_CONNECT" when there is none or it is of
     * another kind.
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return VeridiumConstants.CONNECT_TO_WIFI;
            }
            // Any other type, such as Ethernet, falls through to NOT_CONNECT.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return VeridiumConstants.CONNECT_TO_MOBILE;
            }
        }
        return VeridiumConstants.NOT_CONNECT;
    }
}
