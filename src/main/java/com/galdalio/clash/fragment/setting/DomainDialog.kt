package com.galdalio.clash.fragment.setting

import com.galdalio.clash.view.dialog.DialogDoMainChoose

/**
 * Body of SettingFragment.showDomainList()'s coroutine.
 * Shows the domain selection dialog with try-button and list-item listeners.
 */
internal fun SettingFragment.showDomainDialog(isShow: Boolean) {
    // When isShow is false, nothing is shown and an open dialog is left as it is.
    if (isShow) {
        if (dialogDoMainChoose == null) {
            // The dialog is created once and reused on later calls.
            dialogDoMainChoose = DialogDoMainChoose(activity)
        }
        // Listeners are set again before each show, so they always refer to this fragment.
        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
            dialogDoMainChoose!!.setOnTryButtonListener(DomainChooseButtonListener(this))
            dialogDoMainChoose!!.setOnListItemListener(DomainListItemClickListener(this))
            dialogDoMainChoose!!.show()
        }
    }
}
