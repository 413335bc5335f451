package com.galdalio.clash.fragment.setting

import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose

/**
 * List-item listener of the domain selection dialog.
 * When domain list item is clicked: show success toast, then restart app.
 */
internal class DomainListItemClickListener(
    private val fragment: SettingFragment
) : DialogDoMainChoose.OnListItemListener {

    /**
     * The success toast is shown before the restart prompt appears.
     */
    override fun listItemClick() {
        RxToast.info(fragment.getString(R.string.StorageSuccessful))
        // requireActivity throws if the fragment is no longer attached to an activity.
        MainApplication.restartApp(fragment.requireActivity(), RestartButtonListener(fragment))
    }
}
