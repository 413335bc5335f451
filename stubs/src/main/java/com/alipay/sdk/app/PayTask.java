// Stand-in for Alipay's com.alipay.sdk.app.PayTask (Alipay Android SDK). No Alipay app or server
// is reached: every payment ends as the user cancelling it (resultStatus "6001"), unless a test's
// own call to setResultStatus chooses another answer (for example "9000", paid).
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public static final String CANCELLED = "6001";

    private static volatile String resultStatus = CANCELLED;

    /** For tests only: the resultStatus every later payment answers with. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers as the SDK does: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // Returns at once; the SDK's payV2 blocks until the payment ends.
        String status = resultStatus;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "9000".equals(status) ? "" : CANCELLED.equals(status) ? "用户中途取消" : "支付未完成");
        return result;
    }

    /**
     * Takes over an Alipay H5 cashier address (a host under alipay.com) and reports its outcome
     * through the callback; any other address is left to the page (false).
     */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        String status = resultStatus;
        String returnUrl = "9000".equals(status) ? Uri.parse(url).getQueryParameter("return_url") : "";
        // The SDK calls back later, off this thread.
        callback.onPayResult(new H5PayResultModel(status, returnUrl == null ? "" : returnUrl));
        return true;
    }
}
