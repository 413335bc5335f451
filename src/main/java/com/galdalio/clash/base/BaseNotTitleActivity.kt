/*
 * Supplies a base activity that wraps each subclass layout in a shared frame with a title bar and
 * back button, locks the screen to portrait, and ties a main-thread coroutine scope to the
 * activity's life. While the activity is started it is registered with Remote.broadcasts, and it
 * turns each broadcast callback, plus its own start and stop, into an Event on the events channel
 * for subclasses to consume. It also routes HttpStatus values from a view model's statusData to
 * overridable hooks and keeps one reusable loading dialog. Subclasses must call setContentView
 * before showBack, because titleBar and backIv are first set there.
 */
package com.galdalio.clash.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.remote.Broadcasts
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

@SuppressLint("Registered")
open class BaseNotTitleActivity : AppCompatActivity(), CoroutineScope, Broadcasts.Observer {

    /**
     * The scope is created with the activity and cancelled in onDestroy, so coroutines launched
     * through this activity as a CoroutineScope end when it is destroyed.
     */
    private val scope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    open fun setupUI(view: View) {
        // EditText views get no listener, so touching a text field keeps the keyboard open; every
        // other view hides it on touch.
        if (view !is EditText) {
            view.setOnTouchListener { _, _ ->
                hideSoftKeyboard(this)
                // Returning false leaves the touch unconsumed, so the view's normal click and
                // scroll handling still runs after the keyboard is hidden.
                false
            }
        }
        // The recursion walks the whole view tree, so one call on the root covers every nested
        // child.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }


    /**
     * 观察请求状态，分发到 httpLoading / httpSuccess / httpFailure
     */
    open fun observe(activity: BaseNotTitleActivity, viewMode: BaseViewMode) {
        viewMode.statusData.observe(activity) {
            // Each status is matched by subtype and sent to the matching hook on the given
            // activity; any other value is ignored.
            when (it) {
                is HttpStatus.Loading -> {
                    activity.httpLoading(it)
                }
                is HttpStatus.Success -> {
                    activity.httpSuccess(it)
                }
                is HttpStatus.Failure -> {
                    activity.httpFailure(it)
                }
                else -> {}
            }
        }
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //强制为竖屏
        StatusBarUtils.with(this).init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the CoroutineScope extension, and since coroutineContext is the scope's context,
        // it cancels every coroutine started from this activity.
        cancel()
    }
    // =============================================Broadcast===============================================
    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
    }

    /**
     * The uuid here, and the uuid and reason in the failure callback, are not carried on the
     * channel; consumers only learn which kind of event happened.
     */
    override fun onProfileUpdateCompleted(uuid: UUID?) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {
        events.trySend(Event.ProfileUpdateFailed)
    }

    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and removing in onStop means broadcasts reach this activity only
        // while it is started, and the ActivityStart and ActivityStop events bracket that window
        // in the channel.
        Remote.broadcasts.addObserver(this)
        events.trySend(Event.ActivityStart)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    override fun onStop() {
        super.onStop()
        Remote.broadcasts.removeObserver(this)
        events.trySend(Event.ActivityStop)
    }

    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }

    // =============================================Broadcast===============================================
    // =============================================标题布局===============================================
    lateinit var titleBar : RelativeLayout
    lateinit var backIv : ImageView
    override fun setContentView(layoutResID: Int) {
        // Every subclass layout is placed inside this wrapper. titleBar and backIv are lateinit
        // and assigned only here, so touching them before setContentView throws.
        val basicView = View.inflate(this, R.layout.activity_base_nottitle, null)
        titleBar = basicView.findViewById<RelativeLayout>(R.id.rl_title_bar)
        backIv = basicView.findViewById<ImageView>(R.id.iv_back)

        val flContainer = basicView.findViewById<FrameLayout>(R.id.fl_container)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The subclass layout fills fl_container, and the wrapper, not the subclass layout,
        // becomes the real content view.
        flContainer.addView(View.inflate(this, layoutResID, null), layoutParams)
        super.setContentView(basicView)
    }

    fun showBack(){
        // The title bar is shown only when this is called, and the back button then calls
        // onBackPressed.
        titleBar.visibility = View.VISIBLE
        backIv.setOnClickListener {
            Log.d("backIV")
            onBackPressed()
        }
    }
    // =============================================标题布局===============================================
    // =============================================通用Loading弹窗===============================================
    var baseLoading: RxDialogShapeLoading? = null
    fun showLoading(str: String, context: Context) {
        var msg = str
        // An empty message falls back to the default "进行中..." text.
        if (TextUtils.isEmpty(str)) {
            msg = "进行中..."
        }

        // The dialog is built once, with the context from the first call, and reused; later calls
        // only change its message and show it if hidden.
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }

        baseLoading?.setMessage(msg)
        baseLoading?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    fun hideLoading() {
        baseLoading?.let {
            // With no dialog, or one already hidden, this does nothing.
            if (it.isShowing) {
                it.cancel()
            }
        }
    }
    // =============================================通用Loading弹窗===============================================
    // =============================================数据请求状态===============================================
    open fun httpLoading(httpStatus: HttpStatus.Loading){

    }

    /**
     * The three hooks do nothing by default; observe calls them, and subclasses override the ones
     * they need.
     */
    open fun httpFailure(httpStatus: HttpStatus.Failure){

    }

    open fun httpSuccess(httpStatus: HttpStatus.Success){

    }
    // =============================================数据请求状态===============================================
    // =============================================广播监听===============================================
    enum class Event {
        /**
         * Each value maps to one callback above, except ActivityStart and ActivityStop, which come
         * from this activity's own onStart and onStop.
         */
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed
    }

    /**
     * Unlimited capacity, so trySend in the callbacks never suspends or fails for
     * lack of room; it only fails once the channel is closed, and that result is dropped.
     */
    val events = Channel<Event>(Channel.UNLIMITED)
    // =============================================广播监听===============================================
}
