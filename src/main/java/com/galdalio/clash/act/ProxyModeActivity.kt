/*
 * Lets the user pick the routing mode, PAC or global, and the per-app access-control mode, and
 * keeps both choices in the default MMKV store. On creation, initView reads the stored
 * "global_model" flag. applyProxyMode then checks the matching radio, sets NewAccFragment.glo and
 * broadcasts the mode within this app's package. Tapping a PAC or global row or radio saves the
 * flag, reapplies the mode and closes the screen with RESULT_OK. Unless
 * NewAccFragment.clashRunning is set, the application-mode row opens a popup whose three options
 * each set serStore.accessControlMode, save a matching "ApplicationMode" string and update the
 * label.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.model.AccessControlMode
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.popwindow.CommonPopupWindow

@SuppressLint("StaticFieldLeak")


class ProxyModeActivity : BaseActivity() {
    /**
     * PACKAGE has no branch in applyProxyMode, so passing it changes nothing and sends no
     * broadcast; the handlers here only ever pass PAC or GLOBAL.
     */
    enum class ProxyMode { PAC, GLOBAL, PACKAGE}

    /**
     * These lateinit view fields are assigned only in initView, so touching them before onCreate
     * has called it throws.
     */
    lateinit var radio_but_pac: RadioButton
    lateinit var radio_but_global: RadioButton
    lateinit var pm: LinearLayout
    lateinit var gm: LinearLayout
    private lateinit var llApplicationMode: LinearLayout
    private lateinit var TVApplicationModeTxt: TextView
    private lateinit var llControlApplication: LinearLayout
    private lateinit var radioApplicationMode: RadioButton
    /**
     * Holds the most recently opened application-mode popup; each tap on the row builds a new
     * instance instead of reusing this one.
     */
    private var popupWindow: CommonPopupWindow?=null
    private var layoutGravity: CommonPopupWindow.LayoutGravity?=null
    var proxyModeAtyVM: ProxyModeAtyVM?=null

    /**
     * The result Intent carries no data, so a caller must read the chosen mode back from MMKV
     * under "global_model".
     */
    private fun finishWithResult() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun initView() {
        radio_but_pac = findViewById(R.id.radio_but_pac)
        radio_but_global = findViewById(R.id.radio_but_global)
        pm = findViewById(R.id.ll_pac_mode)
        gm = findViewById(R.id.ll_global_model)
        llApplicationMode = findViewById(R.id.llApplicationMode)
        TVApplicationModeTxt = findViewById(R.id.TVApplicationModeTxt)
        llControlApplication = findViewById(R.id.llControlApplication)
        radioApplicationMode = findViewById(R.id.radioApplicationMode)

        // A missing key decodes as false, so a first launch starts in PAC mode.
        val isGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.d("initView isGlobal==>${isGlobal}")
        var proxyMode: ProxyMode = ProxyMode.PAC
        if (isGlobal) {
            proxyMode = ProxyMode.GLOBAL
        }
        // Applying the stored mode here also sends the broadcast, so every opening of this screen
        // resends the current mode even if the user changes nothing.
        applyProxyMode(proxyMode)

        pm.setOnClickListener { onPacLayoutClick(this, it) }
        gm.setOnClickListener { onGlobalLayoutClick(this, it) }
        // Clicking the application-mode radio does nothing, and applyProxyMode keeps it unchecked
        // in both modes.
        radioApplicationMode.setOnClickListener { ignoreClick(it) }
        radio_but_pac.setOnClickListener { onPacRadioClick(this, it) }
        radio_but_global.setOnClickListener { onGlobalRadioClick(this, it) }

        // When the value is null, empty or none of the three known strings, no text is set and the
        // label keeps its layout default.
        val decodeString = MMKV.defaultMMKV().decodeString("ApplicationMode", "")
        if (!decodeString.isNullOrEmpty()) {
            when (decodeString) {
                "" -> TVApplicationModeTxt.setText(R.string.allow_all_apps)
                "AllApp" -> TVApplicationModeTxt.setText(R.string.allow_all_apps)
                "ChooseApp" -> TVApplicationModeTxt.setText(R.string.allow_selected_apps)
                "noChooseApp" -> TVApplicationModeTxt.setText(R.string.deny_selected_apps)
            }
        }
        llApplicationMode.setOnClickListener { onAppModeClick(this, it) }
        llControlApplication.setOnClickListener { onControlApplicationClick(this, it) }
    }

    /**
     * Unlike the other handlers, this one applies the mode before saving the flag; the order has
     * no effect because applyProxyMode never reads MMKV.
     */
    private fun onPacLayoutClick(activity: ProxyModeActivity, view: View) {
        activity.applyProxyMode(ProxyMode.PAC)
        MMKV.defaultMMKV().encode("global_model", false)
        activity.finishWithResult()
    }

    private fun onGlobalLayoutClick(activity: ProxyModeActivity, view: View) {
        MMKV.defaultMMKV().encode("global_model", true)
        activity.applyProxyMode(ProxyMode.GLOBAL)
        activity.finishWithResult()
    }

    private fun ignoreClick(view: View) {
    }

    private fun onPacRadioClick(activity: ProxyModeActivity, view: View) {
        MMKV.defaultMMKV().encode("global_model", false)
        activity.applyProxyMode(ProxyMode.PAC)
        activity.finishWithResult()
    }

    private fun onGlobalRadioClick(activity: ProxyModeActivity, view: View) {
        MMKV.defaultMMKV().encode("global_model", true)
        activity.applyProxyMode(ProxyMode.GLOBAL)
        activity.finishWithResult()
    }

    private fun onAppModeClick(activity: ProxyModeActivity, view: View) {
        // While NewAccFragment.clashRunning is true, a toast is shown and the method returns
        // before any popup is built.
        if (NewAccFragment.clashRunning) {
            RxToast.info("请关闭加速后再选择.")
            return
        }
        activity.popupWindow = object : CommonPopupWindow(
            activity,
            R.layout.applicationmode_popwindow_item,
            500,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ) {
            override fun initEvent() {
            }

            @SuppressLint("SetTextI18n")
            override fun initView() {
                val view = getContentView()
                val llAll = view.findViewById<LinearLayout>(R.id.LLAll)
                val tvAllApp = view.findViewById<TextView>(R.id.TVAllApp)
                val llChoose = view.findViewById<LinearLayout>(R.id.LLChoose)
                val tvChoose = view.findViewById<TextView>(R.id.TVChoose)
                val llNoChoose = view.findViewById<LinearLayout>(R.id.LLNoChoose)
                val tvNoChoose = view.findViewById<TextView>(R.id.TVNoChoose)

                // Highlights the row that matches the stored mode. A null or empty value is
                // treated as AllApp, and an unknown value leaves every row unhighlighted.
                val decodeString = MMKV.defaultMMKV().decodeString("ApplicationMode")
                if (decodeString.isNullOrEmpty()) {
                    llAll.setBackgroundResource(R.color.color_clash)
                    tvAllApp.setTextColor(activity.resources.getColor(R.color.white))

                }else{
                    if (decodeString == "AllApp") {
                        llAll.setBackgroundResource(R.color.color_clash)
                        tvAllApp.setTextColor(activity.resources.getColor(R.color.white))

                    } else if (decodeString == "ChooseApp") {
                        llChoose.setBackgroundResource(R.color.color_clash)
                        tvChoose.setTextColor(activity.resources.getColor(R.color.white))
                    } else if (decodeString == "noChooseApp") {
                        llNoChoose.setBackgroundResource(R.color.color_clash)
                        tvNoChoose.setTextColor(activity.resources.getColor(R.color.white))
                    }
                }

                llAll.setOnClickListener{ onAllAppClick(activity, this, it)}
                llChoose.setOnClickListener{ onChooseAppClick(activity, this, it)}
                llNoChoose.setOnClickListener{ onNoChooseAppClick(activity, this, it)}
            }

            // Each option updates three things together: the store's access-control mode, the
            // saved string and the label. For example, ChooseApp goes with AcceptSelected and
            // allow_selected_apps. The outer initView maps these same strings back to labels on
            // the next opening.
            private fun onAllAppClick(activity: ProxyModeActivity, popup: CommonPopupWindow, view: View) {
                activity.serStore.apply { accessControlMode = AccessControlMode.AcceptAll }
                MMKV.defaultMMKV().encode("ApplicationMode", "AllApp")
                activity.TVApplicationModeTxt.setText(R.string.allow_all_apps)
                // Dismissing the popup is the last step, after the choice has been stored and
                // shown, so closing it loses nothing.
                popup.popupWindow.dismiss()
            }

            private fun onChooseAppClick(activity: ProxyModeActivity, popup: CommonPopupWindow, view: View) {
                activity.serStore.apply { accessControlMode = AccessControlMode.AcceptSelected }
                MMKV.defaultMMKV().encode("ApplicationMode", "ChooseApp")
                activity.TVApplicationModeTxt.setText(R.string.allow_selected_apps)
                popup.popupWindow.dismiss()
            }

            private fun onNoChooseAppClick(activity: ProxyModeActivity, popup: CommonPopupWindow, view: View) {
                activity.serStore.apply { accessControlMode = AccessControlMode.DenySelected }
                MMKV.defaultMMKV().encode("ApplicationMode", "noChooseApp")
                activity.TVApplicationModeTxt.setText(R.string.deny_selected_apps)
                popup.popupWindow.dismiss()
            }

        }
        activity.layoutGravity = CommonPopupWindow.LayoutGravity(129)
        // The popup is anchored to the mode label with zero x and y offsets, using the gravity
        // stored just above.
        activity.popupWindow!!.showBashOfAnchor(activity.TVApplicationModeTxt, activity.layoutGravity,
            0, 0)
    }

    private fun onControlApplicationClick(activity: ProxyModeActivity, view: View) {
        // Opens the app picker with a plain startActivity, so no result comes back to this screen.
        activity.startActivity(Intent(activity, InstallApplicationActivity::class.java))
    }

    private fun applyProxyMode(proxyMode: ProxyMode) {
        when (proxyMode) {
            ProxyMode.PAC -> {
                // NewAccFragment.glo mirrors the saved flag: false here for PAC, true in the
                // GLOBAL branch.
                NewAccFragment.glo = false
                radio_but_global.isChecked = false
                radio_but_pac.isChecked = true
                radioApplicationMode.isChecked = false
                // The selected row gets the highlighted shape and the other two rows the plain
                // one, so exactly one row looks selected after each call.
                pm.setBackgroundResource(R.drawable.setting_bg_shape_selected)
                gm.setBackgroundResource(R.drawable.setting_bg_shape)
                llApplicationMode.setBackgroundResource(R.drawable.setting_bg_shape)
                sendMode(false)
            }
            ProxyMode.GLOBAL -> {
                NewAccFragment.glo = true
                radio_but_global.isChecked = true
                radio_but_pac.isChecked = false
                radioApplicationMode.isChecked = false
                pm.setBackgroundResource(R.drawable.setting_bg_shape)
                gm.setBackgroundResource(R.drawable.setting_bg_shape_selected)
                llApplicationMode.setBackgroundResource(R.drawable.setting_bg_shape)
                sendMode(true)
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView runs. Otherwise its findViewById calls return
        // null and the non-null lateinit assignments fail.
        setContentView(R.layout.activity_proxymodel)
        proxyModeAtyVM = ViewModelProvider(this).get(ProxyModeAtyVM::class.java)
        showTitleBar(resources.getString(R.string.RoutingMode))
        initView()
    }

    /**
     * Broadcasts Intents.ACTION_GLOBAL_MODE with a boolean "mode" extra, true for global and false
     * for PAC. setPackage limits delivery to receivers in this app's own package.
     */
    fun sendMode(type: Boolean) {
        val intent = Intent(Intents.ACTION_GLOBAL_MODE)
        intent.putExtra("mode", type)
        sendBroadcast(intent.setPackage(packageName))
    }

}
