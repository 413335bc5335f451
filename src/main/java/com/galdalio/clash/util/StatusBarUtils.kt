package com.galdalio.clash.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/**
 * Transparent status bar with dark icons; the page is laid out under it (screens that need the
 * room add the status bar height themselves, see Utils.getStatusBarHeight).
 */
class StatusBarUtils private constructor(private val activity: Activity) {

    fun init() {
        val window = activity.window
        // The translucent flag would draw a system scrim and override the colour set below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // statusBarColor only takes effect with this flag set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // Assigns rather than ORs, so earlier system UI flags on this window are dropped;
        // LIGHT_STATUS_BAR turns the icons dark.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): StatusBarUtils {
            return StatusBarUtils(activity)
        }
    }
}
