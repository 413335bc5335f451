/*
 * Wraps each subclass page in a shared frame with a title bar and an optional right-hand action,
 * and moves the backend to another listed host when asked. setContentView must run first, because
 * it fills titleTv and moreTv; showTitleBar, setMoreBar or updateMoreBar throw for an
 * uninitialised lateinit if called before it.
 */
package com.galdalio.clash.base

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvarel.vpn.service.store.ServiceStore
import com.pelvarel.vpn.service.store.UiStore
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.net.http.NetService

@SuppressLint("Registered")
open class BaseActivity : BaseNotTitleActivity() {

    /**
     * Each store is built on first access with this activity as its context.
     */
    val serStore: ServiceStore by lazy { ServiceStore(this) }
    val uiStore: UiStore by lazy { UiStore(this) }

    // =============================================标题布局===============================================
    lateinit var titleTv: TextView
    lateinit var moreTv: TextView

    /**
     * The page goes into fl_container of activity_base, under a title bar that stays hidden until
     * showTitleBar.
     */
    override fun setContentView(layoutResID: Int) {
        val basicView = View.inflate(this, R.layout.activity_base, null)
        titleBar = basicView.findViewById<RelativeLayout>(R.id.rl_title_bar)
        backIv = basicView.findViewById<ImageView>(R.id.iv_back)
        titleTv = basicView.findViewById<TextView>(R.id.tv_title)
        moreTv = basicView.findViewById<TextView>(R.id.tv_more)

        val flContainer = basicView.findViewById<FrameLayout>(R.id.fl_container)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The page is inflated without a parent, so its root's own layout width and height are
        // dropped; the MATCH_PARENT params make it fill the container instead.
        flContainer.addView(View.inflate(this, layoutResID, null), layoutParams)
        // This passes a View, so it reaches the parent's View overload and does not call back into
        // this override.
        super.setContentView(basicView)
    }

    fun showTitleBar(title: String) {
        showBack()
        titleTv.text = title
    }

    fun setMoreBar(text: String, listener: View.OnClickListener) {
        moreTv.visibility = View.VISIBLE
        moreTv.text = text
        moreTv.setOnClickListener(listener)
    }

    /**
     * Only the text changes; visibility and listener stay as setMoreBar left them.
     */
    fun updateMoreBar(text: String) {
        moreTv.text = text
    }
    // =============================================标题布局===============================================

    // =============================================线路切换===============================================
    /**
     * Moves current_host to a listed host (router_host) not tried since the last reset of
     * MMKV_KEY_Switch_Finsh_Set, which records every host tried; false when none is left.
     */
    @Synchronized
    open fun switchServer(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        val currentUrl = NetService.getCurrentUrl()
        val routerHost = mmkv.decodeStringSet("router_host", HashSet<String>()) ?: return false
        val tried = HashSet<String>(mmkv.decodeStringSet("MMKV_KEY_Switch_Finsh_Set", HashSet<String>()) ?: emptySet())
        tried.add(currentUrl)
        // Example: router_host {A, B}, current A, nothing tried yet: tried becomes {A}, B is
        // picked, {A, B} is saved, old_current_host is A, current_host is B, and the result is
        // true. A second call finds no host left, saves {A, B} and returns false. The pick follows
        // the set's iteration order.
        val next = routerHost.firstOrNull { it !in tried }
        if (next == null) {
            mmkv.encode("MMKV_KEY_Switch_Finsh_Set", tried)
            return false
        }
        tried.add(next)
        mmkv.encode("MMKV_KEY_Switch_Finsh_Set", tried)
        mmkv.encode("old_current_host", currentUrl)
        mmkv.encode("current_host", next)
        return true
    }
    // =============================================线路切换===============================================
}
