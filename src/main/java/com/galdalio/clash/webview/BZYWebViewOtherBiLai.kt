package com.galdalio.clash.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.view.RxToast

class BZYWebViewOtherBiLai : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var tvUsernameTip: TextView
    lateinit var cardTip: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_wvother_at_layout)

        initPage()
    }

    private fun initPage() {
        webView = findViewById(R.id.webView)
        tvUsernameTip = findViewById(R.id.tv_username_tip)
        cardTip = findViewById(R.id.card_tip)
        val payUrl = intent.getStringExtra("payUrl")
        val needShowTip = intent.getBooleanExtra("needShowTip", true)
        if (!needShowTip) {
            cardTip.visibility = View.GONE
        }
        // 复制虚拟账号
        var rememberUsername = MMKV.defaultMMKV().decodeString("remember_username")
        if (rememberUsername != null) {
            // 用户名包含@符号 说明是邮箱登陆 只需要用户邮箱填入
            if (rememberUsername.contains("@")) {
                rememberUsername = MMKV.defaultMMKV().decodeString("remember_username")
                tvUsernameTip.text = "说明：已将您的账号 $rememberUsername 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"
            } else {
                rememberUsername = MMKV.defaultMMKV().decodeString("remember_username") + "@mail.example"
                tvUsernameTip.text = "说明：已将您的虚拟账号 $rememberUsername 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"
            }
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // This runs even when the key was missing, in which case the clip carries null text.
        val clip = ClipData.newPlainText("name", rememberUsername)
        clipboard.setPrimaryClip(clip)
        Log.e("data", "跳转地址：$payUrl")
        configureWebView(payUrl)
        webView.loadUrl(payUrl!!)
    }

    private fun configureWebView(payUrl: String?) {
        Logger.d("跳转支付页面：" + payUrl)
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val settings = webView.settings

        settings.apply {
            javaScriptEnabled = true // 启用 JavaScript
            domStorageEnabled = true // 启用 DOM 存储
            val appCachePath = applicationContext.cacheDir.absolutePath
            allowFileAccess = false
            mixedContentMode =
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE // 兼容模式：允许 HTTP 图片等被动混合内容，阻止 HTTP 脚本等主动混合内容
        }
        webView.webViewClient = object : WebViewClient() {
            private fun onPayResult(activity: BZYWebViewOtherBiLai, model: H5PayResultModel) {
                Logger.d("支付结果返回:${model.resultCode} : ${model.returnUrl}")

                // 切换到主线程操作 UI 或页面跳转
                activity.runOnUiThread {
                    handlePayResult(model, activity)
                }
            }

            private fun handlePayResult(model: H5PayResultModel, activity: BZYWebViewOtherBiLai) {
                when (model.resultCode) {
                    "9000" -> {
                        Log.e("data", "支付宝支付成功")
                        // This code differs from the 1001 that BZYWebViewOther sets, so callers
                        // can tell which screen finished. Only this branch sets a result; "5000"
                        // keeps the page open and the other listed codes close with the default
                        // RESULT_CANCELED.
                        activity.setResult(996)
                        activity.finish()
                    }

                    "6001" -> {
                        RxToast.warning("已取消支付")
                        activity.finish()
                    }

                    "4000" -> {
                        RxToast.error("订单支付失败")
                        activity.finish()
                    }

                    "5000" -> {
                        RxToast.error("重复的请求")
                    }

                    "6002" -> {
                        RxToast.error("网络连接出错")
                        activity.finish()
                    }
                }
            }

            // The custom scheme is checked before the http prefix test. Links with that scheme are
            // therefore never offered to the payment SDK and are never loaded in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("openapp.jdmobile://")) {
                    try {
                        // 尝试跳转到京东APP
                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        // 未安装京东APP时忽略
                    }
                    return true
                }
                // URLs the SDK does not take over are reloaded in this WebView. Returning true on
                // every path stops the WebView from navigating on its own.
                if (url.startsWith("http") || url.startsWith("https")) {
                    val alipayTask = PayTask(this@BZYWebViewOtherBiLai)

                    val h5PayIntercepted = alipayTask.payInterceptorWithUrl(
                        url,
                        true
                    ) { model ->
                        onPayResult(this@BZYWebViewOtherBiLai, model) // 传递 activity 实例
                    }

                    if (!h5PayIntercepted) {
                        view.loadUrl(url)
                    }
                    return true
                }
                return true
            }
        }
    }

}
