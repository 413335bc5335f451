package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.view.dialog.SplashDialog

/**
 * First-run terms dialog: agreeing is remembered (is_splash_first) and starts the app, not
 * agreeing closes it.
 */
class SplashDialogClickListener(
    private val dialog: SplashDialog,
    private val activity: SplashActivity
) : SplashDialog.ActivityLinkListener {

    override fun onAgreeClickListener() {
        // Stored before acceptAgreementAndInit runs, so the consent is recorded even if that init
        // throws.
        MMKV.defaultMMKV().encode("is_splash_first", true)
        dialog.dismiss()
        activity.acceptAgreementAndInit()
    }

    override fun onDisagreeClickListener() {
        dialog.dismiss()
        // Nothing is stored on decline, so the refusal itself is not remembered.
        activity.finish()
    }
}
