package com.galdalio.clash.fragment.setting

import com.galdalio.clash.R
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose

/**
 * Try-button listener of the domain selection dialog.
 * Callbacks: cancel → dismiss dialog; tryButton → show failure toast + dismiss dialog.
 */
internal class DomainChooseButtonListener(
    private val fragment: SettingFragment
) : DialogDoMainChoose.OnTryButtonListener {

    override fun cancel() {
        fragment.dialogDoMainChoose?.dismiss()
    }

    /**
     * The try button shows a failure toast and then closes the dialog.
     */
    override fun tryButton() {
        RxToast.info(fragment.getString(R.string.ModificationFailed))
        fragment.dialogDoMainChoose?.dismiss()
    }
}
