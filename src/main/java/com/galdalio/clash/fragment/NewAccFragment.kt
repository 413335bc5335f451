/*
 * Runs the home screen of a Clash-based VPN client: a connect button, an entry to the node picker
 * and a switch between rule and global mode. A tap is checked against expiry, running state and
 * network, then startClash runs StartVpnCoroutine on IO. That coroutine activates a profile,
 * starts the service, waits for any activity result the start asks for, and reports startup to the
 * view model. In the shown code only ClashReceiver's broadcasts change the companion's
 * clashRunning, and the chosen mode is kept both in the MMKV key global_model and in isGlo. A mode
 * change goes through selectProxyMode, which stores and broadcasts the flag, then checkGlo, which
 * patches the core's session override and selector through NewMainActivity.clashBinder.
 */
package com.galdalio.clash.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.store.ServiceStore
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.NodeGroupActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.NodeGroupItem
import com.galdalio.clash.entity.ProxyMode
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel

import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Also implements CoroutineScope, so a bare launch in this class uses coroutineScope's context and
 * runs on Dispatchers.IO unless a dispatcher is given.
 */
class NewAccFragment : BaseFragment(), CoroutineScope {

    /**
     * Switches the button to the connected look: the connecting background, the click icon and the
     * close-connection label. It touches views, so callers run it inside
     * withContext(Dispatchers.Main).
     */
    private data object ShowConnectingState {
        fun execute(fragment: NewAccFragment) {
            fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)
            fragment.InTheLink.setImageResource(R.mipmap.ic_click)
            fragment.ClickTheLink.text = fragment.resources.getString(R.string.CloseConnection)
        }
    }

    /**
     * GlobalModeSuccessToast, RuleModeSuccessToast and ModelChangeSuccessToast all do the same two
     * steps: they close the fragment's loading dialog and show the mode-changed toast. Each is
     * called on the main thread once a mode task has finished.
     */
    private class GlobalModeSuccessToast(private val fragment: NewAccFragment) {
        fun execute() {
            fragment.hideLoading()
            RxToast.info(fragment.resources.getString(R.string.modelchangSuccess))
        }
    }

    private class RuleModeSuccessToast(private val fragment: NewAccFragment) {
        fun execute() {
            fragment.hideLoading()
            RxToast.info(fragment.resources.getString(R.string.modelchangSuccess))
        }
    }

    private class ModelChangeSuccessToast(private val fragment: NewAccFragment) {
        fun execute() {
            fragment.hideLoading()
            RxToast.info(fragment.resources.getString(R.string.modelchangSuccess))
        }
    }

    /**
     * Turns one Activity Result API launch into a suspending call. It registers the contract under
     * the given key with the activity's registry, launches it with the input, and resumes the
     * coroutine with whatever result the registry hands back.
     */
    private class AwaitActivityResult(
        private val fragment: NewAccFragment,
        private val key: String,
        private val contract: ActivityResultContract<Any?, Any?>,
        private val input: Any?,
    ) {
        /**
         * Passes the single registry callback straight into the waiting continuation, so the
         * suspended execute call returns that result unchanged.
         */
        private class ActivityResultForwarder(private val continuation: kotlin.coroutines.Continuation<Any?>) : ActivityResultCallback<Any?> {
            override fun onActivityResult(result: Any?) {
                continuation.resume(result)
            }
        }

        /**
         * Registers against the lifecycle that getAwaitResult supplies, rather than the fragment's
         * own lifecycle. register returns null when the fragment has no activity.
         */
        suspend fun execute(
            lifecycle: ActivityResultLifecycle,
            onLaunched: () -> Unit,
        ): Any? = suspendCoroutine { continuation ->
            val registered = fragment.activity?.activityResultRegistry?.register(
                key,
                lifecycle,
                contract,
                ActivityResultForwarder(continuation)
            )
            // The callback that ActivityResultLifecycle.use provides is invoked after registration
            // and before the launch.
            onLaunched()
            // Detached, nothing is registered; the caller gets an error instead of waiting forever.
            registered?.launch(input) ?: continuation.resumeWithException(IllegalStateException("fragment not attached"))
        }
    }

    /**
     * Applies the mode held in isGlobal to the running core. In the global case it hands off to
     * applyGlobalMode. Otherwise it sets the session override to Rule mode and selects the stored
     * node in one proxy group. It does nothing while clashRunning is false.
     */
    private class RuleModeSelectionTask(
        private val isGlobal: Boolean,
        private val fragment: NewAccFragment,
        private val showToast: Boolean,
    ) {
        suspend fun execute() {
            if (isGlobal) {
                // In the global case the toast flag is passed through, and applyGlobalMode decides
                // whether the toast is shown.
                if (clashRunning) {
                    fragment.applyGlobalMode(showToast)
                }
                return
            }
            if (!clashRunning) return

            // Waits one second before reading the group names from the core.
            delay(1000)

            // With no binder from NewMainActivity, the task ends without changing anything.
            val clashManager = NewMainActivity.clashBinder ?: return
            val groupNames = clashManager.queryProxyGroupNames(false)

            Log.i("checkGlo names==>$groupNames")
            AppLog.i("NewAccFragment", "节点组queryProxyGroupNames::$groupNames")

            if (groupNames.isEmpty()) return

            // When the key was never written, the fixed default name in this call is used. Only a
            // stored empty string reaches the early return below.
            val selectedName =
                MMKV.defaultMMKV().decodeString("node_select_name_key", "自动选择")
            AppLog.i("NewAccFragment", "selected_name::$selectedName")
            Log.i("selected_name ==>$selectedName")
            if (TextUtils.isEmpty(selectedName)) return

            // Reads the current session override, changes only its mode and writes it back, so the
            // other override fields stay as they were.
            val slot = Clash.OverrideSlot.Session
            clashManager.queryOverride(slot).also {
                it.mode = TunnelState.Mode.Rule
                clashManager.patchOverride(slot, it)
            }

            delay(500)

            // Chooses which group gets the node. For ["GLOBAL", "Proxy"] it picks "Proxy", for
            // ["Proxy"] it picks "Proxy", and for ["A", "GLOBAL"] it picks "A". The empty list has
            // already returned above, so index 0 always exists here.
            val targetGroup = when {
                groupNames.size < 2 -> groupNames[0]
                groupNames[0] == "GLOBAL" -> groupNames[1]
                else -> groupNames[0]
            }
            clashManager.patchSelector(targetGroup, selectedName!!)

            if (showToast) {
                withContext(Dispatchers.Main) {
                    RuleModeSuccessToast(fragment).execute()
                }
            }
        }
    }

    /**
     * Puts the core in Global mode and selects selectedName in the "GLOBAL" group. applyGlobalMode
     * runs it from GlobalScope when no node name is stored.
     */
    private class GlobalModeSelectionTask(
        private val selectedName: String,
        private val showToast: Boolean,
        private val fragment: NewAccFragment,
    ) {
        suspend fun execute() {
            val clashManager = NewMainActivity.clashBinder ?: return

            val slot = Clash.OverrideSlot.Session
            clashManager.queryOverride(slot).also {
                it.mode = TunnelState.Mode.Global
                clashManager.patchOverride(slot, it)
            }

            // Waits three seconds, then polls up to four more times at one-second gaps. The wait
            // ends early once "GLOBAL" is the first group name, so the longest wait is about seven
            // seconds plus query time.
            delay(3000)

            // Wait for the GLOBAL group to show up, checking at most four times
            for (repeat in 0..3) {
                val groupNames = clashManager.queryProxyGroupNames(false)
                if (groupNames.isNotEmpty() && groupNames[0] == "GLOBAL") {
                    Log.d("repeat end")
                    break
                }
                Log.d("repeat agent")
                delay(1000)
            }

            // This runs whether or not the polling above ever saw "GLOBAL" first.
            clashManager.patchSelector("GLOBAL", selectedName)

            if (showToast) {
                withContext(Dispatchers.Main) {
                    GlobalModeSuccessToast(fragment).execute()
                }
            }
        }
    }

    /**
     * Assigned in onActivityCreated. Any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accelerateViewModel: AccelerateViewModel

    /**
     * Checked by stateChanged, the receiver and onActivityResult, but it is never assigned in this
     * class, so those calls only act if something else sets it.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private var isConnecting = false
    /**
     * Stays at -1 until an AppStartupStatus response carries an id. While it is -1, the stop
     * dialog sends no appStopStatus report.
     */
    var connectId = -1

    private lateinit var clickOnLink: ConstraintLayout
    private lateinit var InTheLink: AppCompatImageView
    private lateinit var ClickTheLink: TextView

    /**
     * The loading dialog used by showLoading and hideLoading. It is created once, with the first
     * context passed to showLoading, and reused after that.
     */
    private var loadingDialog: RxDialogShapeLoading? = null
    private lateinit var clNode: ConstraintLayout
    private lateinit var tvNodeName: TextView

    private lateinit var clIntelligentMode: ConstraintLayout
    private lateinit var tvIntelligentMode: TextView
    private lateinit var clGlobalMode: ConstraintLayout
    private lateinit var tvGlobalMode: TextView

    private lateinit var flChooseMode: FrameLayout


    /**
     * Backs the fragment's CoroutineScope. Launches in the class use this scope's context, so they
     * are not bound to lifecycleScope.
     */
    private val coroutineScope =
        CoroutineScope(Dispatchers.IO)

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * Created on first use with requireActivity(), so the first access must happen while the
     * fragment is attached.
     */
    val serStore: ServiceStore by lazy { ServiceStore(requireActivity()) }

    /**
     * Filled by applyGlobalMode from the stored node JSON. Only its first group's first proxy is
     * read.
     */
    private var nodeGroups: List<NodeGroupItem> = ArrayList()
    /**
     * Each getAwaitResult call takes the next value as its registry key, so two waits in flight
     * never share a key.
     */
    private val requestCounter = AtomicInteger(0)


    companion object {
        // REQUEST_CONNECT, CHECK_NODE_REQUEST_CODE and Proxy_Mode_REQUEST_CODE are the request
        // codes that onActivityResult branches on.
        const val REQUEST_CONNECT = 1
        const val CHECK_NODE_REQUEST_CODE = 2
        const val CHECK_NODE_RESULT_CODE = 3
        const val Proxy_Mode_REQUEST_CODE = 4

        // Mirrors the "global_model" MMKV flag. It is written by globalModeFlag and again by the
        // ACTION_GLOBAL_MODE broadcast that sendMode emits.
        var isGlo = false

        // These state codes are passed to stateChanged to pick which button look and which dialog
        // action to apply.
        const val Clash_Started = 11
        const val Clash_Starting = 22
        const val Clash_Stop = 33

        // Reads the membership end time as a millisecond timestamp and compares it with
        // System.currentTimeMillis(). A missing value, zero or a negative value counts as expired.
        // A time exactly equal to now still counts as valid, because the test is strictly
        // less-than.
        fun isExpired(): Boolean {

            // 获取会员有效期的时间戳（整型）
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period", 0L)

            if (validPeriod <= 0L) {
                return true
            }

            // 获取当前时间的时间戳
            val nowTime = System.currentTimeMillis()

            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")

            // 判断是否过了有效期
            val isExpired = validPeriod < nowTime

            return isExpired
        }

        // Shared by every instance because it lives in the companion. Only ClashReceiver sets it:
        // true on the started broadcast and false on the stopped one.
        var clashRunning = false

        // registerClashReceiver overwrites this on each call, and unregisterClashReceiver removes
        // whichever receiver it currently holds.
        var clashReceiver: BroadcastReceiver? = null

        // The unregister error is caught, so calling this when nothing is registered, or calling
        // it twice, only prints a stack trace. clashReceiver itself is left non-null.
        fun unregisterClashReceiver(context: Context) {
            if (clashReceiver != null) {
                try {
                    context.unregisterReceiver(clashReceiver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Loading states get no handling here.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success ${httpStatus.rsp}")

                // The startup response id becomes connectId. A null data or id leaves the previous
                // value in place.
                val appStartupStatus = httpStatus.rsp as AppStartupStatus
                appStartupStatus.data?.id?.let {
                    connectId = it
                }
            }

            HttpReqType.AppStopStatus -> {

                Log.d("AppStopStatus is Success ${httpStatus.rsp}")

            }

            HttpReqType.SelectNode -> {
                val nodeInfo = httpStatus.rsp as ShowNode
                // Only a code of 200 changes the screen. countryFlag can only make the node and
                // mode controls visible; this code never hides them again.
                if (nodeInfo.code == 200) {
                    if (nodeInfo.data?.countryFlag == true) {
                        clNode.visibility = View.VISIBLE
                        flChooseMode.visibility = View.VISIBLE
                    }
                    // A true screenshotFlag clears FLAG_SECURE so the window can be captured. Any
                    // other value sets FLAG_SECURE, and the same value is written to MMKV under
                    // "screenshotFlag".
                    if (nodeInfo.data?.screenshotFlag == true) {
                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        // 将开关状态保存到MMKV
                        MMKV.defaultMMKV().encode("screenshotFlag", true)
                    } else {
                        requireActivity().window.setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE
                        )
                        val isChecked = nodeInfo.data?.screenshotFlag
                        MMKV.defaultMMKV().encode("screenshotFlag", isChecked!!)
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Failures are only logged. No view or state is changed.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure ${httpStatus.msg}")
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure ${httpStatus.msg}")
            }

            else -> {}
        }
    }

    /**
     * Hides every title bar child except the bar itself, then inflates the accelerate layout.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout,
    ) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.INVISIBLE
        moreTv.visibility = View.INVISIBLE
        titleTv.visibility = View.INVISIBLE
        val mainView = View.inflate(activity, R.layout.fragment_accelerate, null)

        // bindViews must run before initData, because initData writes to the lateinit views that
        // bindViews assigns.
        bindViews(mainView)
        initData()
        container.addView(mainView)


    }

    private fun initData() {
        // Restores the stored mode. selectProxyMode also writes the flag back and broadcasts it,
        // so isGlo matches MMKV from startup.
        val globalMode = MMKV.defaultMMKV().decodeBool("global_model", false)
        val modePac = if (globalMode) {
            ProxyMode.GLOBAL
        } else {
            ProxyMode.PAC
        }
        selectProxyMode(modePac)

        val nodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        if (!TextUtils.isEmpty(nodeName)) {
            setNodeName(nodeName!!)
        } else {
            tvNodeName.text = resources.getString(R.string.AutomaticSelection)
        }
    }

    /**
     * onActivityCreated is deprecated in AndroidX, but it still runs here after init has built the
     * views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logger.d("onActivityCreated")
        accelerateViewModel = ViewModelProvider(this).get(AccelerateViewModel::class.java)
        observe(this, accelerateViewModel)

        // Requests the node settings. The SelectNode case in httpSuccess applies the flags that
        // come back.
        accelerateViewModel.getSelectNodeInfo()

        // The receiver is registered here and unregistered in onDestroy through unregisterClashReceiver.
        registerClashReceiver()


    }

    /*点击节点按钮*/
    private fun onNodeClick(v: View?) {
        // Opening the node picker is blocked when the account has expired, and again while the VPN
        // runs.
        if (isExpired()) {
            RxToast.info(resources.getString(R.string.AccountExpired))
            return
        }
        if (clashRunning) {
            val msg = resources.getString(R.string.CloseChooseNode)
            RxToast.info(msg)

            return
        }
        val intent = Intent(CommonUtils.getApp(), NodeGroupActivity::class.java)
        // Both extras are sent only when NewMainActivity.newUuid is set. In that case
        // vpn_is_runing is always false, because the running case returned above.
        if (!NewMainActivity.newUuid.isNullOrEmpty()) {
            intent.putExtra("current_node", NewMainActivity.newUuid)
            intent.putExtra("vpn_is_runing", clashRunning)
        }
        // The pick comes back through onActivityResult under CHECK_NODE_REQUEST_CODE.
        startActivityForResult(intent, CHECK_NODE_REQUEST_CODE);

    }

    /*点击模式选择-》智能模式*/
    private fun onIntelligentModeClick(v: View?) {
        // Switching mode needs a running core. When the stored mode is already rule mode, the tap
        // does nothing.
        if (!clashRunning) {
            val msg = resources.getString(R.string.OpenSwitchingSourceModel)
            RxToast.info(msg)
            return
        }
        val globalMode = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.d("clIntelligentMode ==>" + globalMode)
        if (globalMode) {

            val changeModel = resources.getString(R.string.modelchanging)

            showLoading(changeModel, requireActivity())
            // selectProxyMode(PAC) sets isGlo to false straight away, so the checkGlo call that
            // follows takes the rule path of RuleModeSelectionTask. Its toast then closes the
            // loading dialog.
            selectProxyMode(ProxyMode.PAC)

            checkGlo(true)

        }


    }

    /*点击模式选择-》全局模式*/
    private fun onGlobalModeClick(v: View?) {
        if (!clashRunning) {
            val msg = resources.getString(R.string.OpenSwitchingSourceModel)
            RxToast.info(msg)
            return
        }
        val globalMode = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.d("clGlobalModel ==>" + globalMode)
        if (!globalMode) {

            val changeModel = resources.getString(R.string.modelchanging)

            showLoading(changeModel, requireActivity())
            // selectProxyMode(GLOBAL) sets isGlo to true first, so checkGlo routes to
            // applyGlobalMode, and its success toast closes the loading dialog.
            selectProxyMode(ProxyMode.GLOBAL)
            checkGlo(true)

        }


    }


    /*VPN开关*/
    private fun onConnectClick(v: View?) {
        // Stopping goes through a confirm dialog. This handler never sets clashRunning; that
        // happens when the stopped broadcast arrives.
        if (clashRunning) {

            val stopDialog = RxDialogSureCancel(activity)
            if (isAdded) {
                stopDialog.setContent(
                    requireActivity().resources.getString(
                        R.string.StopAccelerating
                    )
                )
            }
            stopDialog.cancelListener = View.OnClickListener { stopDialog.cancel() }

//            停止加速
            stopDialog.sureListener = View.OnClickListener {

                // Stops the upload timer in the host activity before asking the service to stop,
                // then redraws the button in the idle look without waiting for the broadcast.
                uploadEnd()
                stopClash()

                clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
                InTheLink.setImageResource(R.mipmap.ic_linek)
                ClickTheLink.text = requireActivity().resources.getString(R.string.OpenConnection)

                stopDialog.cancel()
                isConnecting = false
                Log.d("NewAccFragment  connectId：：：" + connectId)
                if (connectId != -1) {
                    accelerateViewModel.appStopStatus(connectId)
                }

            }
            stopDialog.show()
        } else {
            // An expired account gets a dialog that cannot be cancelled. Its only button opens the
            // recharge page through the host activity and then closes the dialog.
            if (isExpired()) {
                if (isAdded) {
                    val dialog = MaterialDialog(requireContext()).apply {
                        cancelable(false)
                        cornerRadius(res = R.dimen.dp_10)

                        customView(R.layout.expired_recharge__layout, null, false, true, false)

                        // 获取自定义视图中的按钮
                        val customView = getCustomView()

                        customView.findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                            goBackupRechargeWeb()

                            // 直接关闭弹窗
                            dismiss()
                        }
                    }
                    dialog.show()
                }
                return
            }
            // Starting needs a network connection. With a connection the loading dialog opens and
            // startClash(true) is called, so an inactive profile also gets the 2-second wait.
            val networkAvailable = Utils.isNetworkAvailable(requireActivity())
            if (networkAvailable) {
                val starting = resources.getString(R.string.Starting)
                showLoading(starting, requireContext())
                startClash(true)
            } else {
                RxToast.error("网络不可用,请打开网络!")
                AppLog.i("NewAccFragment", "networkAvailable $networkAvailable")
            }

        }

    }

    /**
     * Runs on every return to the screen. It reloads the node label and redraws the connect button
     * from clashRunning without a toast.
     */
    override fun onResume() {
        super.onResume()

        val nodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")

        if (!TextUtils.isEmpty(nodeName)) {
            setNodeName(nodeName!!)
        } else {
            tvNodeName.text = resources.getString(R.string.AutomaticSelection)
        }

        lifecycleScope.launch {
            Log.d("clashRunning==>$clashRunning")
            if (clashRunning) {
                stateChanged(Clash_Started, false)
            } else {
                stateChanged(Clash_Stop, false)
            }
        }


    }

    /**
     * Posts the label update to Main through the fragment scope, so callers on IO coroutines can
     * use it.
     */
    fun setNodeName(nodeName: String) {
        launch(Dispatchers.Main) {
            tvNodeName.text = nodeName
        }
    }

    /**
     * Handles the two ProxyMode values shown; any other value does nothing. Each case stores the
     * flag, recolours the two mode cards with the selected one in blue, and broadcasts the mode.
     */
    fun selectProxyMode(proxyMode: ProxyMode) {
        when (proxyMode) {
            ProxyMode.PAC -> {
                globalModeFlag(false)
                // 智能模型
                clIntelligentMode.setBackgroundResource(R.drawable.intelligentmode_choose)
                clGlobalMode.setBackgroundResource(R.drawable.global_no_choose)
                tvIntelligentMode.setTextColor(Color.parseColor("#1E73F4"))
                tvGlobalMode.setTextColor(Color.parseColor("#000000"))
                sendMode(false)
            }
            ProxyMode.GLOBAL -> {

                //全局模式
                globalModeFlag(true)
                clIntelligentMode.setBackgroundResource(R.drawable.intelligentmode_no_choose)
                clGlobalMode.setBackgroundResource(R.drawable.global_choose)
                tvGlobalMode.setTextColor(Color.parseColor("#1E73F4"))
                tvIntelligentMode.setTextColor(Color.parseColor("#000000"))
                sendMode(true)
            }
            else -> {}
        }
    }

    /**
     * Keeps the in-memory flag and the persisted "global_model" key in step.
     */
    private inline fun globalModeFlag(global: Boolean) {
        isGlo = global
        MMKV.defaultMMKV().encode("global_model", global)
    }


    /**
     * Suspends until the launched contract returns its result. The work runs on Main because the
     * registry must be used there. The casts are unchecked, so O has to match the contract's real
     * output type.
     */
    suspend fun <I, O> getAwaitResult(
        contract: ActivityResultContract<I, O>, input: I
    ): O {
        return withContext(Dispatchers.Main) {
            val key = requestCounter.getAndIncrement().toString()

            ActivityResultLifecycle().use { lifecycle, start ->
                AwaitActivityResult(
                    this@NewAccFragment, key, contract as ActivityResultContract<Any?, Any?>, input
                ).execute(lifecycle, start) as O
            }
        }
    }

    /**
     * Handles results from startActivityForResult. Results from getAwaitResult go through the
     * activity result registry instead of this method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        android.util.Log.i("requestCode:", "onActivityResult ==>>>  requestCode:$requestCode  resultCode:$resultCode")
        when (requestCode) {



            /*返回*/
            Proxy_Mode_REQUEST_CODE -> {
                // Reapplies the current mode to the core without a toast.
                checkGlo(false)
            }
            /*返回选择节点数据*/
            CHECK_NODE_REQUEST_CODE -> {
                // The picked node name is shown even when it is null. The follow-up steps run only
                // when a name came back.
                val nodeName = data?.extras?.getString("select_node_name")
                val wasRunning = data?.extras?.getBoolean("vpn_is_runing")

                Log.d("onActivityResult ==>>>  Node:" + nodeName)
                tvNodeName.text = nodeName

                if (nodeName != null) {
                    if (clashRunning) {
                        Log.d("clashRunning "+clashRunning)

                    } else {
                        startClash(false)
                    }
                    checkGlo(false)

                    // Runs only when the picker reports that the VPN was running and clashRunning
                    // is still false at this point.
                    if (wasRunning==true && !clashRunning){
                        startClash(false)

                    }
                }



            }

            /*返回服务运行结果*/
            REQUEST_CONNECT -> {
                // RESULT_OK starts the core unless it is already running. Any other result only
                // cancels rxDialogShapeLoading.
                if (resultCode == Activity.RESULT_OK) {
                    if (clashRunning){
                        Log.d("clashRunning "+clashRunning)

                    }else{
                        startClash(false)
                    }



                } else {
                    rxDialogShapeLoading?.cancel()

                }
                return
            }
        }

    }

    //检查模式(是否为全局模式)
    fun checkGlo(isUIChange: Boolean) {
        // The path is chosen by isGlo, the in-memory flag. The MMKV value is read only for the
        // logs.
        val isGlobal = isGlo
        val isGlobal2 = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>$isGlobal, isGlobal2==>$isGlobal2"+"clashRunning==>$clashRunning")
        AppLog.i("NewAccFragment", "查询模式 checkGlo::$isGlobal"+"  clashRunning==>$clashRunning")

        launch(Dispatchers.IO) {
            RuleModeSelectionTask(isGlobal,this@NewAccFragment,isUIChange).execute()
        }

    }


    /**
     * Puts the core in global mode and selects a node in the "GLOBAL" group. When no node name is
     * stored, the first proxy of the first group parsed from the stored nodes JSON is used. When a
     * name is stored, it is used directly.
     */
    suspend fun applyGlobalMode(isUIChange: Boolean) {
        val oldSelectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")

        Log.d("getNodes selected_name==>" + oldSelectedName)
        AppLog.i("NewAccFragment", "全局模式::$oldSelectedName")

        // With no stored name, nothing happens unless NewMainActivity.subUrl is set and the stored
        // node JSON is not empty.
        if (TextUtils.isEmpty(oldSelectedName)) {
            //全局模式
            if ((NewMainActivity.subUrl) != null) {
                val json = serStore.getNodes()
                if (json.isNotEmpty()) {
                    Log.d("getNodes json==>" + json)
                    nodeGroups = parseNodeGroups(json)
                    // Expects at least one group with at least one proxy. An empty list here
                    // throws IndexOutOfBoundsException.
                    val currentNode = nodeGroups[0].proxies[0]
                    Log.d(
                        "getNodes currentNode==>" + nodeGroups + "   dataname:" + currentNode
                    )
                    // Runs in GlobalScope, so the switch continues even after this fragment's
                    // scope stops.
                    GlobalScope.launch(Dispatchers.IO) {
                        GlobalModeSelectionTask(currentNode,isUIChange,this@NewAccFragment).execute()
                    }

                }
            }
        } else {
            //全局模式
            NewMainActivity.clashBinder?.let { clashBinder ->
                val override = clashBinder.queryOverride(Clash.OverrideSlot.Session)
                // Uses the same steps as GlobalModeSelectionTask: override to Global, then a wait
                // of up to about seven seconds for "GLOBAL" to lead the group list.
                override.mode = TunnelState.Mode.Global
                clashBinder.patchOverride(Clash.OverrideSlot.Session, override)
                delay(3000)
                // 最多等待四次，直到代理组切换到 GLOBAL
                for (x in 0..3) {
                    val obtainProxyNames = clashBinder.queryProxyGroupNames(false)
                    if (obtainProxyNames.isNotEmpty() && obtainProxyNames[0] == "GLOBAL") {
                        Log.d("repeat end")
                        break
                    }
                    Log.d("repeat agent")
                    delay(1000)
                }
                AppLog.i("NewAccFragment", "选择全局模式GLOBAL::$oldSelectedName")

                clashBinder.patchSelector(
                    "GLOBAL",
                    oldSelectedName!!
                )

                if (isUIChange) {
                    withContext(Dispatchers.Main) {
                        ModelChangeSuccessToast(this@NewAccFragment).execute()
                    }
                }
            }
        }

    }

    /**
     * Broadcasts the mode inside the app. ClashReceiver catches it and sets isGlo to the same
     * value.
     */
    fun sendMode(mode:Boolean){
        val intent = Intent(Intents.ACTION_GLOBAL_MODE)
        intent.putExtra("mode",mode)
        // Setting the package keeps the broadcast inside this app, matching the non-exported
        // receiver in registerClashReceiver.
        requireContext().sendBroadcast(intent.setPackage(requireContext().packageName))
    }

    /**
     * On IO, marks one profile for update through profileBinder. It picks the profile whose name
     * matches Conf.getClashConfName. If none matches, it takes the last profile returned by
     * queryAll, because the loop overwrites profile with each entry.
     */
    fun refreshNode() {
        try {

            launch(Dispatchers.IO) {
                NewMainActivity.profileBinder?.let { profileBinder ->
                    var lastProfile: UUID? = null
                    var profile: Profile? = null
                    profileBinder.queryAll().forEach {
                        val confName = Conf.getClashConfName(requireActivity())
                        Log.d("refreshNode::==>${it.name}, confName==>$confName")
                        if (confName==it.name){
                            profile = it
                        }
                    }
                    if (profile == null) {
                        profileBinder.queryAll().forEach {

                            profile = it
                        }

                    }
                    profile?.let {
                        lastProfile = it.uuid
                        // update is called with the chosen profile's uuid. If there are no
                        // profiles, nothing is updated.
                        profileBinder.update(lastProfile!!)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }


    /**
     * 展示loading窗口。
     */
    fun showLoading(loadMsg: String, context: Context) {
        // An empty message is replaced with a fixed in-progress text. show is skipped when the
        // dialog is already showing, so repeated calls only change its message.
        var message = loadMsg
        if (TextUtils.isEmpty(message)) {
            message = "进行中..."
        }

        if (loadingDialog == null) {
            loadingDialog = RxDialogShapeLoading(context)
        }
        // 设置消息
        loadingDialog?.setMessage(message)
        if (loadingDialog != null && !loadingDialog!!.isShowing) {
            loadingDialog!!.show()
        }
    }


    /**
     * Does the full start sequence on IO: make sure a profile is active, start the service, handle
     * any activity the start asks for, then update the button and report startup. It always closes
     * the loading dialog at the end, except when profileBinder is null and it returns at once.
     */
    private class StartVpnCoroutine(private val delayWhenInactive: Boolean, private val fragment:NewAccFragment) {

        suspend operator fun invoke(){
            val service = NewMainActivity.profileBinder ?: return
            if (service.queryActive() == null) {

                AppLog.i("NewAccFragment","active::配置未激活")
                // Only a start from the connect button passes true and waits 2 seconds before
                // activating a profile.
                if (delayWhenInactive) {
                    delay(2000)
                }
                Log.d("startClash: 未选择")
                // Activates the profile whose name matches Conf.getClashConfName. If none matches,
                // every profile is activated in turn, so the last one in queryAll ends up active
                // and its uuid is kept in newUuid.
                val profile=service.queryAll().firstOrNull { it.name == Conf.getClashConfName(fragment.context) }
                if (profile != null) {
                    Log.d("new setactive name ${profile.name}")
                    service.setActive(profile)
                    NewMainActivity.newUuid = profile.uuid.toString()
                    NewMainActivity.subbed = true
                } else {
                    service.queryAll().forEach{
                        service.setActive(it)
                        NewMainActivity.newUuid = it.uuid.toString()
                        NewMainActivity.subbed = true
                    }
                }

                delay(500)
            }
            // startClashService returns a request only when an activity has to run first. A null
            // result means the service was started directly.
            val vpnRequest=fragment.context?.startClashService()
            try {
                fragment.uploadStart()
                if (vpnRequest != null) {
                    AppLog.i("NewAccFragment","vpnRequest::VPN权限未获取 vpnRequest != null")
                    // 启动Activity并等待结果
                    val result = fragment.getAwaitResult(
                        ActivityResultContracts.StartActivityForResult(), vpnRequest
                    )

                    if (result.resultCode == Activity.RESULT_OK) {

                        // After the activity returns RESULT_OK, the service is started a second
                        // time and the connected look is drawn before the startup report.
                        fragment.stateChanged(Clash_Starting,true)
                        fragment.context?.startClashService()

                        // 在主线程更新UI
                        withContext(Dispatchers.Main) {
                            ShowConnectingState.execute(fragment)
                        }
                        fragment.accelerateViewModel.appStartupStatus()
                    } else if (result.resultCode == Activity.RESULT_CANCELED) {
                        // Consent declined: nothing starts, so the upload timer stops again.
                        fragment.uploadEnd()
                        withContext(Dispatchers.Main){
                            fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
                            fragment.InTheLink.setImageResource(R.mipmap.ic_linek)
                            fragment.ClickTheLink.text=fragment.requireActivity().resources.getString(
                                R.string.OpenConnection)
                            fragment.hideLoading()
                            RxToast.info(fragment.resources.getString(R.string.vpnStartingError))

                            AppLog.i("NewAccFragment","vpnRequest::VPN权限点击取消")
                        }
                    }
                }else {
                    // With no request needed, the connected look is drawn straight away and the
                    // startup report is sent.
                    withContext(Dispatchers.Main) {
                        fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)
                        fragment.InTheLink.setImageResource(R.mipmap.ic_click)
                        fragment.ClickTheLink.text=fragment.resources.getString(R.string.CloseConnection)
                    }
                    fragment.accelerateViewModel.appStartupStatus()
                    AppLog.i("NewAccFragment","运行完毕更改图标")
                }
            }catch (e:Exception){
                // The upload timer started above is also stopped when an exception is caught.
                fragment.uploadEnd()
                e.printStackTrace()
            }
            withContext(Dispatchers.Main){
                fragment.hideLoading()
            }
        }
    }

    /**
     * Refuses to start without stored node JSON. In that case it asks for a profile refresh and
     * closes the loading dialog, and the user has to tap again. Otherwise the start sequence runs
     * on IO in the fragment scope.
     */
    public fun startClash(delayWhenInactive: Boolean) {

        AppLog.i("NewAccFragment", "onClick startClash()")
        val nodesJson = serStore.getNodes()
        Log.d("nodeJson: ${nodesJson.isEmpty()}")
        AppLog.i("NewAccFragment", "subUrl:::${NewMainActivity.subUrl}")
        AppLog.i("NewAccFragment", "nodeJson:::${nodesJson}")
        if (nodesJson.isEmpty()) {
            val msg = resources.getString(R.string.GetNodesAgined)
            RxToast.info(msg)
            refreshNode()
            hideLoading()
        } else {
            launch {
                StartVpnCoroutine(delayWhenInactive, this@NewAccFragment)()
            }
        }
    }

    /**
     * Unregisters the shared receiver that onActivityCreated registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterClashReceiver(requireContext())
    }

    /**
     * Same steps as the node-picker result branch: start if not running, reapply the mode
     * silently, then start again if clashRunning is still false. The node argument is not read.
     */
    fun onCheckNodeChange(node: String) {
        if (clashRunning) {
            Log.d("clashRunning "+clashRunning)
        } else {
            startClash(false)
        }
        checkGlo(false)

        if (!clashRunning){
            startClash(false)
        }
    }



    /**
     * Expects a JSON array of strings, each itself a JSON object for one NodeGroupItem, as in
     * ["{...}", "{...}"]. Elements that are not strings make asString throw. An empty input
     * returns an empty list without parsing.
     */
    private fun parseNodeGroups(json: String): List<NodeGroupItem> {
        val result = mutableListOf<NodeGroupItem>()
        if (TextUtils.isEmpty(json)) {
            return result
        }
        val gson = Gson()
        val array = JsonParser.parseString(json).asJsonArray
        for (item in array) {
            val nodeGroupItem = gson.fromJson(item.asString, NodeGroupItem::class.java)
            result.add(nodeGroupItem!!)
        }
        return result
    }

    /*-------------------------------ClashService Start等的状态操作----------------------------------*/

    fun uploadStart() {
        // Assumes the host is NewMainActivity. Any other host makes the cast throw
        // ClassCastException. When detached, the call does nothing.
        if (activity != null) {
            (activity as NewMainActivity).startUploadTimer()
        }
    }

    fun uploadEnd() {
        if (activity != null) {
            (activity as NewMainActivity).stopUploadTimer()
        }
    }

    fun goBackupRechargeWeb() {
        if (activity != null) {
            (activity as NewMainActivity).goBackupRechargeWeb()
        }
    }

    /**
     * 隐藏Loading窗
     */
    fun hideLoading() {
        // Cancels only a dialog that is showing, so calling this when nothing is open does
        // nothing.
        if (loadingDialog != null && loadingDialog!!.isShowing) loadingDialog!!.cancel()
    }

    /**
     * Draws the connect button for one of the three Clash_ codes. Any other value only gets
     * logged. It touches views, so it has to run on the main thread.
     */
    fun stateChanged(state: Int, isShowToast: Boolean) {
        Logger.i("!!!!!!!!!!:$state")
        when (state) {
            Clash_Started -> {
                rxDialogShapeLoading?.cancel()
                // isAdded guards the resources lookup, so a detached fragment skips the toast but
                // still changes the views.
                if (isShowToast && isAdded) {
                    val msg = resources.getString(R.string.AccelerateSuccess)
                    RxToast.success(msg)
                }
                clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)
                InTheLink.setImageResource(R.mipmap.ic_click)
                ClickTheLink.text = resources.getString(R.string.CloseConnection)
            }
            Clash_Starting -> {
                // Shows rxDialogShapeLoading with the connecting message only when it exists and
                // is not already showing.
                if (rxDialogShapeLoading != null && !rxDialogShapeLoading!!.isShowing) {
                    if (isAdded) {
                        val msg = resources.getString(R.string.ConnectingInProgress)
                        rxDialogShapeLoading?.setMessage(msg)
                    }
                    rxDialogShapeLoading?.show()
                }
            }
            Clash_Stop -> {
                clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
                InTheLink.setImageResource(R.mipmap.ic_linek)
                ClickTheLink.text =
                    requireActivity().resources.getString(R.string.OpenConnection)
                rxDialogShapeLoading?.cancel()
            }
        }
    }

    /**
     * An inner class, so it reaches the fragment's views and dialogs. It is registered for five
     * actions, but ACTION_OVERRIDE_CHANGED has no branch and is only logged.
     */
    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>" + intent?.action)
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> {

                    rxDialogShapeLoading?.cancel()

                    // The only place that sets clashRunning to true. The checkGlo(false) call
                    // below then pushes the stored mode to the new core without a toast.
                    clashRunning = true
                    if (isAdded) {
                        val msg = resources.getString(R.string.AccelerateSuccess)
                        RxToast.success(msg)
                    }
                    clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)
                    InTheLink.setImageResource(R.mipmap.ic_click)
                    ClickTheLink.text =
                        resources.getString(R.string.CloseConnection)

                    checkGlo(false)

                    AppLog.i("NewAccFragment", "BroadcastReceiver::clashRunning::$clashRunning 接受到Clash启动通知")
                }
                Intents.ACTION_CLASH_STOPPED -> {

                    rxDialogShapeLoading?.cancel()

                    // The only place that sets clashRunning to false. It also stops the upload
                    // timer in the host activity.
                    clashRunning = false
                    uploadEnd()
                    clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
                    InTheLink.setImageResource(R.mipmap.ic_linek)
                    ClickTheLink.text =
                        requireActivity().resources.getString(R.string.OpenConnection)
                    AppLog.i("NewAccFragment", "BroadcastReceiver::closeVPN")
                }
                Intents.ACTION_CLASH_REQUEST_STOP -> {
                    Log.d("ACTION_CLASH_REQUEST_STOP")

                    // Shows rxDialogShapeLoading with the disconnecting message, if it exists and
                    // is not already showing.
                    if (rxDialogShapeLoading != null && !rxDialogShapeLoading!!.isShowing) {
                        if (isAdded) {
                            val msg = resources.getString(R.string.Disconnecting)
                            rxDialogShapeLoading?.setMessage(msg)
                        }
                        rxDialogShapeLoading?.show()
                    }
                }

                Intents.ACTION_GLOBAL_MODE ->{
                    val mode = intent.getBooleanExtra("mode",false)
                    Log.d("ACTION_Glo_Mode mode==>$mode")
                    // Receives the value that sendMode broadcast, so isGlo ends up matching the
                    // flag that globalModeFlag stored.
                    Companion.isGlo = mode

                }
            }
        }
    }


    /*-------------------------------ClashService Start等的状态操作----------------------------------*/


    fun stopClash() {
        // Does nothing when the fragment is detached, because context is then null.
        context?.stopClashService()
    }

    /**
     * Each call makes a new ClashReceiver and stores it in clashReceiver, replacing any earlier
     * reference.
     */
    fun registerClashReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        filter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        filter.addAction(Intents.ACTION_GLOBAL_MODE)
        filter.addAction(Intents.ACTION_OVERRIDE_CHANGED)

        clashReceiver = ClashReceiver()

        // From API 33 the receiver is registered as not exported. Older versions register it
        // without that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(clashReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else requireContext().registerReceiver(clashReceiver, filter)
    }

    /**
     * Assigns every lateinit view and attaches the four click handlers. No click or state method
     * can run safely before this.
     */
    fun bindViews(view: View) {
        clickOnLink = view.findViewById(R.id.clickOnLink)
        InTheLink = view.findViewById(R.id.InTheLink)
        ClickTheLink = view.findViewById(R.id.ClickTheLink)

        // 节点选择
        clNode = view.findViewById(R.id.clNode)
        tvNodeName = view.findViewById(R.id.tvNodeName)
        clNode.setOnClickListener(this::onNodeClick)


        // 选择模式
        clIntelligentMode = view.findViewById(R.id.clIntelligentMode)
        tvIntelligentMode = view.findViewById(R.id.tvIntelligentMode)
        clIntelligentMode.setOnClickListener(this::onIntelligentModeClick)

        clGlobalMode = view.findViewById(R.id.clGlobalMode)
        tvGlobalMode = view.findViewById(R.id.tvGlobalMode)
        clGlobalMode.setOnClickListener(this::onGlobalModeClick)

        flChooseMode = view.findViewById(R.id.flChooseMode)
        clickOnLink.setOnClickListener(this::onConnectClick)


    }

}
