/*
 * Handles a tap on one entry of the language bottom sheet. It looks up the tapped entity by
 * position. If that entity is not already marked chosen, its id picks a locale, which is written
 * into the shared Configuration and passed with a label to fragment.updateActivity before a
 * confirmation toast. The sheet closes afterwards whether or not a switch happened.
 */
package com.galdalio.clash.fragment.setting

import android.content.res.Configuration
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import java.util.Locale

/**
 * Used by SettingFragment.showBottomDialog().
 * Handles item click on the language bottom-sheet.
 *
 * Language items:
 *   1 = 简体中文 (Chinese CN)
 *   2 = 繁體中文 (Chinese HK)
 *   3 = English
 */
internal class LanguageItemClickListener(
    private val configuration: Configuration,
    private val fragment: SettingFragment,
    private val dialog: BottomSheetDialog
) : LanguageAdapter.onItemClickListener {

    /**
     * @param languageInfoList Language items shown in the list
     * @param position         position in the list
     */
    override fun onItemClick(languageInfoList: List<LanguageInfoEntity>, position: Int) {
        // position must lie inside languageInfoList, or the lookup throws
        // IndexOutOfBoundsException.
        val languageInfoListItem = languageInfoList[position]
        if (!languageInfoListItem.isChoose) {
            // An id other than 1, 2 or 3 matches no branch, so nothing changes and isChoose stays
            // false.
            when (languageInfoListItem.id) {
                1 -> {
                    languageInfoListItem.isChoose = true
                    configuration.locale = Locale.CHINA
                    fragment.updateActivity("Chinese-CN", Locale.CHINA)
                    RxToast.success("切换为简体中文！")
                }
                2 -> {
                    languageInfoListItem.isChoose = true
                    configuration.locale = Locale("zh", "HK")
                    fragment.updateActivity("Chinese-HK", Locale("zh", "HK"))
                    RxToast.success("切換爲中文繁體！")
                }
                3 -> {
                    languageInfoListItem.isChoose = true
                    configuration.locale = Locale.ENGLISH
                    fragment.updateActivity("English", Locale.ENGLISH)
                    RxToast.success("Switch to English！")
                }
            }
        }
        // Runs on every path through the method, including a tap on the language already chosen.
        dialog.dismiss()
    }
}
