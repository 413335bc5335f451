/*
 * Lets the user pick a smart (PAC) or global proxy mode and choose which apps the VPN covers.
 * initViews restores the screen from the MMKV keys "global_model" and "ApplicationMode".
 * applyProxyMode keeps the two mode icons, the shared HomeFragment.glo flag and a package-local
 * broadcast in step. Picking a proxy mode saves it, applies it and closes the screen with
 * RESULT_OK. The app-mode popup instead updates serStore and MMKV and stays on this screen, and it
 * is refused while HomeFragment.clashRunning is true.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.service.model.AccessControlMode
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.popwindow.CommonPopupWindow

class ConnectionModeActivity : BaseActivity() {
    lateinit var backIcon: AppCompatImageView
    lateinit var intelligentModeIcon: AppCompatImageView
    lateinit var globalModeIcon: AppCompatImageView
    lateinit var intelligentModeCard: ConstraintLayout
    lateinit var globalModeLayout: ConstraintLayout
    lateinit var applicationModeLayout: ConstraintLayout
    lateinit var accessControlLayout: ConstraintLayout
    lateinit var applicationModeText: TextView
    /**
     * A new popup is built on each allowed tap of the application-mode row, so this field is set
     * only after the first such tap.
     */
    lateinit var popupWindow: CommonPopupWindow
    lateinit var popupGravity: CommonPopupWindow.LayoutGravity
    lateinit var proxyModeViewModel: ProxyModeAtyVM


    /**
     * Only PAC and GLOBAL change anything in applyProxyMode; PACKAGE falls into its empty else
     * branch.
     */
    enum class ProxyMode {
        PAC,         // 智能模式
        GLOBAL,      // 全局模式
        PACKAGE  // 应用模式
    }

    /**
     * Must run after setContentView, because every lookup below expects the views of
     * connection_mode_layout to exist.
     */
    private fun initViews() {
        // 初始化UI控件
        intelligentModeCard = findViewById(R.id.cardIntelligentModeSelect)
        globalModeLayout = findViewById(R.id.clGlobalMode)
        intelligentModeIcon = findViewById(R.id.aiIntelligentModeSelect)
        globalModeIcon = findViewById(R.id.aiGlobalMode)
        applicationModeLayout = findViewById(R.id.clApplicationMode)
        accessControlLayout = findViewById(R.id.clAccessControlApplication)
        applicationModeText = findViewById(R.id.tbApplicationMode)
        backIcon = findViewById(R.id.aiBack)
        // 设置点击监听器
        backIcon.setOnClickListener { onBackClicked(it) }

        // A missing key gives false, so the first launch shows smart mode. Applying the mode here
        // also sends the mode broadcast each time the screen opens, even when nothing changes.
        val savedGlobalMode = MMKV.defaultMMKV().decodeBool("global_model", false)
        applyProxyMode(if (savedGlobalMode) ProxyMode.GLOBAL else ProxyMode.PAC)
        globalModeLayout.setOnClickListener { onGlobalModeClick(it) }
        intelligentModeCard.setOnClickListener { onIntelligentModeClick(it) }
        applicationModeLayout.setOnClickListener { onApplicationModeClick(it) }
        accessControlLayout.setOnClickListener { onAccessControlClick(it) }
        // 初始化AccessControlMode
        val appMode: String? = MMKV.defaultMMKV().decodeString("ApplicationMode", "")
        if (!appMode.isNullOrEmpty()) {
            when (appMode) {
                "AllApp", "" -> applicationModeText.setText(R.string.allow_all_apps)
                "ChooseApp" -> applicationModeText.setText(R.string.allow_selected_apps)
                "noChooseApp" -> applicationModeText.setText(R.string.deny_selected_apps)
            }
        }
    }

    /**
     * Keeps exactly one of the two icons selected and copies the choice into HomeFragment.glo
     * before broadcasting it. For example, GLOBAL gives glo=true, the global icon selected and a
     * broadcast with mode=true. It does not write MMKV, so callers must save the mode themselves.
     */
    fun applyProxyMode(proxyMode: ProxyMode) {
        when (proxyMode) {
            ProxyMode.PAC -> {
                HomeFragment.glo = false
                intelligentModeIcon.isSelected = true
                globalModeIcon.isSelected = false
                sendMode(false)
            }

            ProxyMode.GLOBAL -> {
                HomeFragment.glo = true
                intelligentModeIcon.isSelected = false
                globalModeIcon.isSelected = true
                sendMode(true)
            }

            else -> {
                // 处理其他情况或不处理
            }
        }
    }

    // 返回按钮点击处理
    private fun onBackClicked(view: View) {
        finish() // 关闭当前页面
    }


    /**
     * The saved flag is what initViews reads next time. Saving it before or after applyProxyMode
     * makes no difference, because applyProxyMode never reads it.
     */
    private fun onGlobalModeClick(view: View) {
        MMKV.defaultMMKV().encode("global_model", true)
        applyProxyMode(ProxyMode.GLOBAL)
        finishWithResult()
    }

    private fun onIntelligentModeClick(view: View) {
        applyProxyMode(ProxyMode.PAC)
        MMKV.defaultMMKV().encode("global_model", false)
        finishWithResult()
    }

    // 应用模式选择处理

    private fun onApplicationModeClick(view: View) {
        // While HomeFragment.clashRunning is true, the app list cannot be changed and an info
        // toast is shown instead of the popup.
        if(HomeFragment.clashRunning) {
            RxToast.info("请关闭加速后再选择.")
        }else{
            popupWindow = object : CommonPopupWindow(this@ConnectionModeActivity,
                R.layout.applicationmode_popwindow_item, 500, ViewGroup.LayoutParams.WRAP_CONTENT) {
                override fun initView() {
                    val contentView: View = getContentView()
                    val LLAll = contentView.findViewById<LinearLayout>(R.id.LLAll)
                    val TVAllApp = contentView.findViewById<TextView>(R.id.TVAllApp)
                    val LLChoose = contentView.findViewById<LinearLayout>(R.id.LLChoose)
                    val TVChoose = contentView.findViewById<TextView>(R.id.TVChoose)
                    val LLNoChoose = contentView.findViewById<LinearLayout>(R.id.LLNoChoose)
                    val TVNoChoose = contentView.findViewById<TextView>(R.id.TVNoChoose)

                    // Read without a default. A null or empty value highlights the all-apps row.
                    val appMode: String? = MMKV.defaultMMKV().decodeString("ApplicationMode")
                    if (!appMode.isNullOrEmpty()) {
                        when (appMode) {
                            "AllApp" -> {
                                LLAll.setBackgroundResource(R.color.color_clash)
                                TVAllApp.setTextColor(this@ConnectionModeActivity.getResources().getColor(R.color.white))
                            }

                            "ChooseApp" -> {
                                LLChoose.setBackgroundResource(R.color.color_clash)
                                TVChoose.setTextColor(this@ConnectionModeActivity.getResources().getColor(R.color.white))
                            }

                            "noChooseApp" -> {
                                LLNoChoose.setBackgroundResource(R.color.color_clash)
                                TVNoChoose.setTextColor(this@ConnectionModeActivity.getResources().getColor(R.color.white))
                            }
                        }
                    }else{
                        LLAll.setBackgroundResource(R.color.color_clash)
                        TVAllApp.setTextColor(this@ConnectionModeActivity.getResources().getColor(R.color.white))
                    }
                    LLAll.setOnClickListener({ view -> onAllAppsClick(view) })
                    LLChoose.setOnClickListener({ view -> onChooseAppClick(view) })
                    LLNoChoose.setOnClickListener({ view -> onDenyAppClick(view) })
                }

                override fun initEvent() {
                }

                // Each of the three row handlers does the same steps for its own mode. It sets
                // serStore's access control mode, saves the matching string that initViews and
                // this popup read, updates the label and then dismisses.
                private fun onAllAppsClick(view: View) {
                    serStore.setAccessControlMode(AccessControlMode.AcceptAll)
                    MMKV.defaultMMKV().encode("ApplicationMode", "AllApp")
                    applicationModeText.setText(R.string.allow_all_apps)
                    this.popupWindow.dismiss()
                }

                private fun onChooseAppClick(view: View) {
                    serStore.setAccessControlMode(AccessControlMode.AcceptSelected)
                    MMKV.defaultMMKV().encode("ApplicationMode", "ChooseApp")
                    applicationModeText.setText(R.string.allow_selected_apps)
                    this.popupWindow.dismiss()
                }

                private fun onDenyAppClick(view: View) {
                    serStore.setAccessControlMode(AccessControlMode.DenySelected)
                    MMKV.defaultMMKV().encode("ApplicationMode", "noChooseApp")
                    applicationModeText.setText(R.string.deny_selected_apps)
                    this.popupWindow.dismiss()
                }
            }

            popupGravity = CommonPopupWindow.LayoutGravity(129)
            // Shown against applicationModeText with the gravity built above and zero offsets.
            popupWindow.showBashOfAnchor(applicationModeText, popupGravity, 0, 0)
        }

    }


    // 访问控制应用程序处理
    private fun onAccessControlClick(view: View) {
        // Opens InstallApplicationActivity without asking for a result.
        val intent = Intent(this@ConnectionModeActivity, InstallApplicationActivity::class.java)
        startActivity(intent)
    }

    /**
     * setPackage limits delivery to receivers in this app's own package. The boolean "mode" extra
     * is true for global mode and false for smart mode.
     */
    private fun sendMode(type: Boolean) {
        val intent = Intent(Intents.ACTION_GLOBAL_MODE)
        intent.putExtra("mode", type)
        sendBroadcast(intent.setPackage(packageName))
    }


    /**
     * RESULT_OK with an empty Intent tells the caller that a proxy mode was chosen. The back
     * button finishes without setting a result, so in that case the caller receives
     * RESULT_CANCELED.
     */
    fun finishWithResult() {
        // 返回之前设置结果
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initViews, because every findViewById there depends on this layout.
        setContentView(R.layout.connection_mode_layout)

        proxyModeViewModel = ViewModelProvider(this)[ProxyModeAtyVM::class.java]
        initViews()
    }

}
