// Stand-in for com.github.gzuliyujiang.oaid.DeviceID (Android_CN_OAID library). No OAID provider
// (vendor id service, MSA or Google Play services) exists on this host, so OAID is not supported.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {

    private DeviceID() {
    }

    public static boolean supportedOAID(Context context) {
        return false;
    }
}
