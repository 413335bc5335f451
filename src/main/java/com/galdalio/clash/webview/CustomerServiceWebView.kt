/*
 * Shows a customer-service page in a WebView and keeps the bottom bar above the soft keyboard.
 * onCreate binds views and obtains the view model before setupWebView, which needs both of them.
 * When serviceUrl is empty, the address comes from CustomServiceHelper's fallback chain and is
 * cached under kefu_host. The page is then loaded with the saved username and other query
 * parameters appended.
 */
package com.galdalio.clash.webview

import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.vm.WebViewAtyVM
import java.net.URLEncoder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CustomerServiceWebView : BaseActivity() {


    lateinit var aiBack: AppCompatImageView

    lateinit var csWebView: WebView
    lateinit var rootView: LinearLayout

    lateinit var webViewVM: WebViewAtyVM

    /**
     * This stays empty until a host is fetched; once it is set, later loadServiceUrl calls skip
     * the network chain.
     */
    var serviceUrl = ""

    private fun initViewModel() {
        webViewVM = ViewModelProvider(this).get(WebViewAtyVM::class.java)
        observe(this, webViewVM)
    }

    private fun adjustForKeyboard() {
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        // Example: with a 2000 px root and a visible frame ending at 1200, the gap is 800, which
        // is above 300 (15%), so llBottom moves up by 800 px.
        val heightDiff = rootView.rootView.height - r.bottom
        if (heightDiff > rootView.rootView.height * 0.15) {  // 假设如果差值大于屏幕高度的 15% 认为键盘弹出
            findViewById<View>(R.id.llBottom).translationY = -heightDiff.toFloat()
        } else {
            findViewById<View>(R.id.llBottom).translationY = 0f
        }
    }

    // 绑定 Views
    private fun bindViews() {
        aiBack = findViewById(R.id.aiBack)
        csWebView = findViewById(R.id.csWebView) // 使用原生 WebView
        rootView = findViewById(R.id.root_view)
    }

    // 设置 WebView
    fun setupWebView() {
        // 设置返回按钮点击事件
        aiBack.setOnClickListener { finish() }

        // Remote page debugging is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // 配置 WebView 设置
        val webSettings: WebSettings = csWebView.settings
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = false
        csWebView.settings.textZoom = 100

        // 自定义 WebViewClient
        csWebView.webViewClient = object : WebViewClient() {

            override fun onLoadResource(view: WebView, url: String) {
                if (url.contains("https://image.crisp.chat/avatar/website") || url.contains("https://client.crisp.chat/static/javascripts/locales"
                    )
                ) {
                    // The page's updateStatus() script runs whenever it loads a resource matching
                    // either listed prefix, and its result is ignored.
                    csWebView.evaluateJavascript("updateStatus()", null)
                }
            }
        }

        loadServiceUrl()
    }

    fun loadServiceUrl() {
        // The username is URL-encoded to be safe as a query value; with no stored name it encodes
        // to an empty string.
        val enName = URLEncoder.encode(MMKV.defaultMMKV().decodeString("remember_username", ""), "UTF-8")
        Log.d("getCustomerServiceUrl enName==>$enName")

        if (TextUtils.isEmpty(serviceUrl)) {
            // The cached host is read only for comparison, so MMKV is written only when the
            // fetched address differs.
            val host = MMKV.defaultMMKV().decodeString("kefu_host", "")

            val helper = CustomServiceHelper(webViewVM)
            helper.getHostWithFallback { result ->
                if (result.isEmpty()) {
                    // An empty result means all three sources failed, so a toast is shown and
                    // nothing is loaded.
                    RxToast.info("客服地址获取失败!")
                    return@getHostWithFallback
                }
                // serviceUrl and the WebView are updated inside MainScope, which runs on the main
                // thread, because the result arrives through the helper's callbacks.
                MainScope().launch {
                    // 存储和更新 serviceUrl
                    if (result != host) {
                        MMKV.defaultMMKV().encode("kefu_host", result)
                    }
                    serviceUrl = result
                    // The parameters start with &, so serviceUrl must already contain a query
                    // string.
                    csWebView.loadUrl("$serviceUrl&app_account=$enName&app_t=${resources.getString(R.string.ConnectImmediately)}&app_v=1.0.6.0.release.5055")
                }

            }
        } else {
            csWebView.loadUrl("$serviceUrl&app_account=$enName&app_t=${resources.getString(R.string.ConnectImmediately)}&app_v=1.0.6.0.release.5055")
        }

        // The keyboard listener is attached in both branches, even though the fetch branch may
        // load the page later.
        registerKeyboardListener()
    }

    fun registerKeyboardListener() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener { adjustForKeyboard() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.customer_service_webview_layout)


        bindViews()

        initViewModel()

        setupWebView()
    }

}
