/*
 * Shows the user agreement or privacy page in a WebView, chosen by the agreement intent extra and
 * by language. onCreate sets the layout and configures the WebView once. onStart then picks a page
 * from the languageInfo value saved in MMKV or, when that is empty, from the device locale. Links
 * tapped inside the page are handed to an outside app instead of loading in place.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

class AgreementAndPrivacyActivity : BaseActivity() {
    /**
     * Looks the view up on each call, so it only works after setContentView has run in onCreate.
     */
    fun getWebView(): WebView {
        return findViewById(R.id.webView)
    }

    fun setWebView() {
        // Turns on remote debugging for every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true)
        getWebView().apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE // 缓存模式，这里选择不使用缓存
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {

                }
            }
            webViewClient = object : WebViewClient() {
                // Every navigation request from the page is sent out as an ACTION_VIEW intent, so
                // the WebView itself only ever shows the URL passed to loadUrl.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    Log.d("shouldOverrideUrlLoading url ==>$url")
                    // 使用系统浏览器打开链接
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view.context.startActivity(intent)
                    // 返回true表示我们已经处理了这个URL，不需要WebView继续加载
                    return true
                }
            }
        }
    }
    fun loadAgreeHtml() {
        getWebView().loadUrl("https://www.vpnapp.example/agreement.html")
    }
    fun loadPriHtml() {
        getWebView().loadUrl("https://www.vpnapp.example/privacy.html")
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_and_privacy)

        // Configuration happens here, before onStart issues the first loadUrl, so the clients and
        // settings apply to that load.
        setWebView()
    }

    /**
     * Runs each time the activity becomes visible, so the page is reloaded on every return to the
     * foreground.
     */
    override fun onStart() {
        super.onStart()
        // A missing extra, or any value other than the two handled keys, leaves the WebView empty.
        val txt = intent.getStringExtra("agreement")
        when(txt){
            "user_agreement"->{
                val language= MMKV.defaultMMKV().decodeString("languageInfo","")
                if (language!=null&&language.isNotEmpty()){
                    // A stored value outside these three names loads nothing.
                    when(language){
                        "Chinese-CN","Chinese-HK"->{
                            loadAgreeHtml()
                        }
                        "English"->{
                            getWebView().loadUrl("https://www.vpnapp.example/agreement.html")
                        }
                    }
                }else{
                    // With no saved choice, an English locale takes the English branch, and every
                    // other locale, for example zh-HK or fr-FR, falls through to loadAgreeHtml.
                    val locale = resources.configuration.locale
                    val language = locale.language
                    val country = locale.country
                    if(language.equals("en")){
                        getWebView().loadUrl("https://www.vpnapp.example/agreement.html")
                    }else if (language.equals("zh") && country.equals("HK")) {
                        loadAgreeHtml()
                    } else{
                        loadAgreeHtml()
                    }
                }
            }
            "privacy_agreement"->{
                // Applies the same language rules as the agreement branch, here to the privacy
                // page.
                val language= MMKV.defaultMMKV().decodeString("languageInfo","")
                if (language!=null&&language.isNotEmpty()){
                    when(language){
                        "Chinese-CN","Chinese-HK"->{
                            loadPriHtml()
                        }
                        "English"->{
                            getWebView().loadUrl("https://www.vpnapp.example/privacy.html")
                        }
                    }
                }else{
                    val locale = resources.configuration.locale
                    val language = locale.language
                    val country = locale.country
                    if(language.equals("en")){
                        getWebView().loadUrl("https://www.vpnapp.example/privacy.html")
                    }else if (language.equals("zh") && country.equals("HK")) {
                        loadPriHtml()
                    } else{
                        loadPriHtml()
                    }
                }
            }
            else -> Unit
        }
    }
}
