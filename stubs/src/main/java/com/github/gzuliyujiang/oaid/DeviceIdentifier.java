// Stand-in for com.github.gzuliyujiang.oaid.DeviceIdentifier (Android_CN_OAID library). The OAID
// is the one obtained from a provider; there is none on this host, so it is an empty string,
// never null (callers apply !!).
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static String getOAID(Context context) {
        return "";
    }
}
