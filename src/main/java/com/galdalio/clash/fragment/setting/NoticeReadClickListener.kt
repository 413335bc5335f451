package com.galdalio.clash.fragment.setting

import com.galdalio.clash.view.dialog.DialogNotice

/**
 * Read-button listener used by SettingFragment.initView().
 * Dismisses the DialogNotice when its read button is clicked.
 */
internal class NoticeReadClickListener(
    private val dialogNotice: DialogNotice
) : DialogNotice.OnReadClickListener {

    /**
     * Clicking the read button only dismisses the dialog; nothing else is recorded here.
     */
    override fun onReadClick() {
        dialogNotice.dismiss()
    }
}
