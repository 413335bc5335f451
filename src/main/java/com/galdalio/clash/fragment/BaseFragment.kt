/*
 * Provides a shared fragment shell. onCreateView inflates one common layout, and onViewCreated
 * finds its title bar, back icon, more view, title text and content container and passes them to
 * the subclass's init. observe connects a view model's status LiveData to the overridable
 * httpLoading, httpSuccess and httpFailure hooks through FunctionObserver and StatusDispatcher.
 * switchServer replaces the current host stored in MMKV with one of the stored backup hosts.
 */
package com.galdalio.clash.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.NetService

abstract class BaseFragment : Fragment() {

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_base, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // init takes non-null views, so fragment_base must contain every one of these ids.
        var titleBar = view.findViewById<RelativeLayout>(R.id.rl_title_bar)
        var backIv = view.findViewById<ImageView>(R.id.iv_back)
        var moreIv = view.findViewById<TextView>(R.id.iv_more)
        var titleTv = view.findViewById<TextView>(R.id.tv_title)
        var viewContainer = view.findViewById<FrameLayout>(R.id.fl_container)
        init(titleBar, backIv, moreIv, titleTv, viewContainer)
    }

    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    )

    open fun httpSuccess(httpStatus: HttpStatus.Success) {

    }

    open fun httpFailure(httpStatus: HttpStatus.Failure) {

    }

    open fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    open fun observe(fragment: BaseFragment, viewMode: BaseViewMode) {
        // hasActiveObservers counts only observers whose owner is at least started, so this blocks
        // duplicate observers only once the fragment has started.
        if (viewMode.statusData.hasActiveObservers()) {
            return
        }
        // The observer is bound to the fragment's own lifecycle, not to its view lifecycle.
        viewMode.statusData.observe(
            fragment,
            FunctionObserver(
                StatusDispatcher(
                    fragment
                )
            )
        )
    }

    /**
     * Switches the current host to the first stored backup host that differs from it.
     * Returns true if a new host was selected.
     */
    @Synchronized
    fun switchServer(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        var hasNext = false
        // When no host is stored, the current host is NetService.DEFAULT_HOST.
        val currentUrl = mmkv.decodeString("current_host", NetService.DEFAULT_HOST)
        val routerHost = mmkv.decodeStringSet("router_host", HashSet<String>())
        if (routerHost == null) {
            return false
        }
        if (routerHost.isEmpty()) {
            Log.d(Conf.TAG, "routerHost isEmpty")
            return hasNext
        } else {
            Log.d(Conf.TAG, "routerHost not empty")
            val iterator = routerHost.iterator()
            var newUrl: String? = null
            // Entries equal to the current host are dropped. The first other entry becomes the new
            // host and is dropped too, and the previous host is saved as old_current_host.
            // Example: with current A and set {A, B} visited as A then B, the set ends empty,
            // current_host becomes B, and the method returns true.
            while (iterator.hasNext()) {
                val url = iterator.next()
                Log.e("Data","遍历备用的url:"+url)
                if (url == currentUrl){
                    iterator.remove()
                }else{
                    hasNext = true
                    newUrl = url
                    iterator.remove()
                    Log.e("Retry","切换到新url:"+url)
                    mmkv.encode("old_current_host", currentUrl)
                    break
                }
            }
            // The pruned backup set is written back with current_host, so the removals last.
            mmkv.encode("router_host", routerHost)
            // If no other host was found, the current host is stored again unchanged and false is
            // returned.
            mmkv.encode("current_host", newUrl ?: currentUrl)
            return hasNext
        }
    }


}
