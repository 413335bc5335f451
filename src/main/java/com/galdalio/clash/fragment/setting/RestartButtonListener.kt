package com.galdalio.clash.fragment.setting

import com.galdalio.clash.app.MainApplication

/**
 * Restart prompt callbacks used after a domain list item is chosen.
 * Cancelling dismisses the domain selection dialog.
 */
internal class RestartButtonListener(
    private val fragment: SettingFragment
) : MainApplication.OnRestartButtonListener {

    /**
     * Confirming does nothing here, and the domain dialog stays open.
     */
    override fun enterButton() {
    }

    override fun cancelButton() {
        fragment.dialogDoMainChoose?.dismiss()
    }
}
