package com.galdalio.clash.webview

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.alipay.sdk.app.PayTask
import com.orhanobut.logger.Logger
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

import java.io.File

class BZYWebViewActivity : AppCompatActivity() {


    private lateinit var viewModel: BZYWebViewVM
    private lateinit var webView: WebView
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    /**
     * Set to true once the Alipay callback fires or the WeChat app is launched. While true,
     * onStart skips reconfiguring and reloading the page. It is reset only in onDestroy.
     */
    var isPayed = false

    /**
     * Number of retries left for the WeChat status poll. At Int.MAX_VALUE, failed or non-"1000"
     * answers are retried practically without end. It only becomes bounded once onResume lowers it
     * to 5.
     */
    var wxPayCheckStatusCount = Int.MAX_VALUE

    /**
     * Assigned only in onStart for pay types "2" and "10". It is read as the order number in every
     * wxCheckPayStatus call.
     */
    private lateinit var wxPayOutTradeNo: String

    /**
     * Result codes passed to setResult so the calling screen can tell which payment completed.
     */
    companion object {
        /** 微信支付成功  */
        const val WX_PAY_SUCCESS: Int = 1

        /** 支付宝支付成功  */
        const val ALI_PAY_SUCCESS: Int = 2
    }

    private fun initWebView() {
        webView = findViewById(R.id.webView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT//强制为竖屏
        // The layout must be set before initWebView, because findViewById looks up the WebView
        // inside it.
        setContentView(R.layout.activity_webview)
        viewModel = ViewModelProvider(this).get(BZYWebViewVM::class.java)
        initWebView()
    }

    // 重写onDestroy方法
    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's native resources. The view is not used again after this point.
        webView.destroy()
        isPayed = false
    }


    override fun onResume() {
        super.onResume()
        // 这里支付完毕，返回时的操作
        val payType =
            intent.getStringExtra("pay_type")
        Logger.d("onResume：$isPayed 跳转APP支付：$payType")
        // Runs when the user comes back from the external WeChat app with pay_type "2". It caps
        // further status retries at 5. For example, after five more failures the count reaches 0,
        // and the sixth failure shows the failure toast and finishes.
        if (isPayed && payType == "2") {
            wxPayCheckStatusCount = 5
        }
    }

    override fun onStart() {
        super.onStart()
        val payType =
            intent.getStringExtra("pay_type")
        Logger.d("onStart：$isPayed 跳转APP支付：$payType")

        // onStart also runs when returning from the external payment app. This guard keeps the
        // page from being reloaded over the payment in progress.
        if (!isPayed) {

            configureWebView(payType)

            // Only "1" and "2"/"10" load a page. Any other value, including null, configures the
            // WebView but leaves it blank.
            when (payType) {
                "1" -> {
                    val path: String
                    // On Android Q and later, the page is read from the app-specific documents
                    // directory. On older versions, it comes from a folder on shared external
                    // storage. Either way, the page must already exist as alipay.html in an "html"
                    // subfolder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        path =
                            File(MainApplication.app!!.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/html").path
                    } else {
                        path = (Environment.getExternalStorageDirectory().toString() + "/com.jsq.mashanglian"
                                + File.separatorChar + "html")
                    }
                    val file = File(path, "alipay.html")

                    Logger.d("file://" + file.absoluteFile)
                    webView.loadUrl("file://" + file.absoluteFile)
                }

                "2", "10" -> {
                    wxPayCheckStatusCount = Int.MAX_VALUE
                    // The !! throws if the launching intent did not supply this extra. The same
                    // applies to the URL extra below.
                    wxPayOutTradeNo = intent.getStringExtra("wx_pay_outTradeNo")!!
                    val url =
                        intent.getStringExtra("wx_pay_url")
                    val headers: MutableMap<String, String> = HashMap()
                    // The Referer header is sent only with this first load. Later navigations go
                    // through shouldOverrideUrlLoading.
                    headers["Referer"] = "https://test.payments.example/"
                    webView.loadUrl(url!!, headers)
                }
            }

        }

    }

    override fun onStop() {
        super.onStop()
        // Halts any page load while the activity is not visible. The page itself stays in the
        // WebView.
        webView.stopLoading()
    }

    /**
     * 判断 URL 是否是支付宝 startApp scheme，是返回 true. 否则返回false
     */
    fun parseScheme(url: String): Boolean {
        return (url.contains("platformapi/startApp", ignoreCase = true))
                || ((android.os.Build.VERSION.SDK_INT > 23) && (url.contains("platformapi") &&
                (url.contains("startapp", ignoreCase = true))))
    }

    /**
     * webview设置
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(payType: String?) {
        Logger.d("跳转支付页面：$payType")

        WebView.setWebContentsDebuggingEnabled(true)
        val webSetting = webView.settings
        webSetting.javaScriptEnabled = true
        webSetting.domStorageEnabled = true
        webSetting.allowFileAccess = payType == "1"
        webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        webView.webViewClient = object : WebViewClient() {
            // Always returns true, so the WebView never follows a link by itself. Each URL is
            // either passed to the SDK, loaded manually, launched as an intent, or dropped.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val that = this@BZYWebViewActivity
                Logger.d("访问的url地址：$url")
                if (payType == "1") {
                    if (url.startsWith("http") || url.startsWith("https")) {
                        Logger.d("跳转支付宝支付")
                        val pay = PayTask(that)
                        // The SDK decides whether this URL is a payment page it takes over. The
                        // callback delivers the result code and return URL once that payment ends.
                        val flag = pay.payInterceptorWithUrl(url, true) { result ->
                            //自动管理回流 ReturnUrl
                            //收单返回结果，包含返回给商户的 ReturnUrl
                            Logger.d("支付结果返回:" + result.resultCode + " : " + result.returnUrl)
                            that.isPayed = true
                            // Toasts, setResult and finish are posted to the UI thread because
                            // they touch the activity.
                            runOnUiThread {
                                // "9000" reports ALI_PAY_SUCCESS and closes the screen. "5000"
                                // only shows a toast and leaves the screen open. Codes not listed
                                // here do nothing, so the page stays as it is.
                                when (result.resultCode) {
                                    "9000" -> {
                                        setResult(ALI_PAY_SUCCESS)
                                        that.finish()
                                    }
                                    "4000" -> {
                                        RxToast.error("订单支付失败")
                                        that.finish()
                                    }
                                    "5000" -> {
                                        RxToast.error("重复的请求")
                                    }
                                    "6001" -> {
                                        RxToast.warning("已取消支付")
                                        that.finish()
                                    }
                                    "6002" -> {
                                        RxToast.error("网络连接出错")
                                        that.finish()
                                    }
                                }
                            }
                        }
                        // A false result means the SDK did not take the URL. In that case the URL
                        // is loaded here, because returning true stopped the WebView's own
                        // navigation.
                        if (!flag) {
                            //如果设置了第三方 WebViewClient，若想加载H5支付结果，请在第三方 WebViewClient 中加入以下代码
                            view.loadUrl(url)
                        }
                    }
                } else if (payType == "2" || payType == "10" || payType == "9") {
                    Logger.d("烦烦烦烦烦烦烦烦烦烦烦烦烦烦烦")
                    if (!url.startsWith("http") && !url.startsWith("https") && url.startsWith("weixin://wap/pay?")) {
                        // 调微信支付
                        that.isPayed = true
                        Logger.d("跳转微信支付2")
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        that.startActivity(intent)
                        // The observer is bound to the activity's lifecycle. It reacts to each
                        // status that wxCheckPayStatus publishes: Loading shows the dialog, while
                        // Failure and Success either retry or end the screen.
                        viewModel.statusData.observe(that) { status ->
                            when (status) {
                                is HttpStatus.Failure -> {
                                    Logger.d("查询微信支付状态失败" + wxPayCheckStatusCount)
                                    // Each failed query uses up one retry and starts the next
                                    // query. This forms a loop that stops only when the count is 0
                                    // or the answer is "1000".
                                    if (wxPayCheckStatusCount > 0) {
                                        wxPayCheckStatusCount--
                                        viewModel.wxCheckPayStatus(wxPayOutTradeNo)
                                    } else {
                                        RxToast.success("支付失败！")
                                        that.finish()
                                    }

                                }
                                is HttpStatus.Loading -> {
                                    Logger.d("开始查询微信支付状态")
                                    // The dialog is created the first time it is needed and reused
                                    // for every later Loading status.
                                    if (!that::rxDialogShapeLoading.isInitialized) {
                                        rxDialogShapeLoading = RxDialogShapeLoading(that)
                                    }
                                    rxDialogShapeLoading.setLoadingText("正在查询订单状态，请稍后")
                                    rxDialogShapeLoading.setOnKeyListener { dialogInterface: DialogInterface, i: Int, keyEvent: KeyEvent ->
                                        // 连续按两次返回键时关闭弹窗并退出
                                        if (i == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                                            // Only a back press that RxToast.doubleClickExit
                                            // accepts closes the dialog and the activity. The
                                            // listener returns false, so the key event is not
                                            // consumed.
                                            if (RxToast.doubleClickExit("")) {
                                                if (that::rxDialogShapeLoading.isInitialized) {
                                                    if (rxDialogShapeLoading.isShowing()) {
                                                        rxDialogShapeLoading.cancel()
                                                    }
                                                }
                                                that.finish()
                                            }
                                        }
                                        false
                                    }
                                    // Without this line, a single back press would dismiss the
                                    // dialog and bypass the double-press rule above.
                                    rxDialogShapeLoading.setCancelable(false)
                                    if (!rxDialogShapeLoading.isShowing()) {
                                        rxDialogShapeLoading.show()
                                    }
                                }
                                is HttpStatus.Success -> {
                                    Logger.d("查询微信支付状态请求成功 " + status.rsp + "-" + wxPayCheckStatusCount)
                                    val rsp = status.rsp as NormalRsp
                                    // Only code "1000" counts as paid. Any other code is handled
                                    // like a failure and uses up a retry.
                                    if (rsp.code != "1000") {
                                        Logger.d(rsp.code + rsp.message)
                                        if (wxPayCheckStatusCount > 0) {
                                            wxPayCheckStatusCount--
                                            viewModel.wxCheckPayStatus(wxPayOutTradeNo)
                                        } else {
                                            RxToast.success("支付失败！")
                                            that.finish()
                                        }
                                    } else {
                                        if (that::rxDialogShapeLoading.isInitialized) {
                                            if (rxDialogShapeLoading.isShowing()) {
                                                rxDialogShapeLoading.cancel()
                                            }
                                        }
                                        // A successful WeChat payment reports the same result code
                                        // as Alipay success.
                                        setResult(ALI_PAY_SUCCESS)
                                        that.finish()
                                    }
                                }
                            }
                        }
                        // Issues the first status query. The observer above drives every later
                        // one.
                        viewModel.wxCheckPayStatus(wxPayOutTradeNo)
                    }
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // The override is empty, so loading progress is not shown.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
            }
        }

    }
}
