// Stand-in for MSA's com.bun.miitmdid.core.MdidSdkHelper (MSA OAID SDK, whose native part does not
// load here). It checks the certificate it is given like the SDK (it must parse as an X.509 PEM
// certificate); there is no device id service on this host, so InitSdk answers "device not
// supported" (1008612) once the certificate is in place, and "cert not init" (1008616) before.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class MdidSdkHelper {

    public static final int SDK_VERSION_CODE = 20240726;

    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    private static final int INIT_ERROR_CERT_ERROR = 1008616;

    private static volatile boolean certReady = false;
    private static volatile long globalTimeout = 5000;

    public static boolean InitCert(Context context, String certPem) {
        if (certPem == null || certPem.isEmpty()) {
            return false;
        }
        try {
            CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certPem.getBytes(StandardCharsets.US_ASCII)));
            certReady = true;
        } catch (CertificateException e) {
            certReady = false;
        }
        return certReady;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
        globalTimeout = timeoutMillis;
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isSyncCall, boolean abandonSync,
                              boolean isCertPkgReload, IIdentifierListener listener) {
        // Ignores its arguments and never passes anything to the listener, whereas the SDK
        // delivers the ids through onSupport.
        return certReady ? INIT_ERROR_DEVICE_NOSUPPORT : INIT_ERROR_CERT_ERROR;
    }
}
