/*
 * Drives the home screen of a Clash-based VPN client. It binds the home layout, shows the expiry
 * date, the selected node and the proxy mode, and starts or stops the Clash service from the
 * accelerate button. Starting runs as a coroutine on an IO scope: it makes sure a profile is
 * active, awaits the consent intent through the Activity Result registry, then reports startup
 * through MainAtyVM. The AppStartupStatus reply in httpSuccess stores connectId and starts
 * ConnectionService with serviceReceiver, and each result later sent to serviceReceiver reports
 * status with that id. Broadcasts arrive at ClashReceiver, which updates the shared clashRunning
 * and isGlo flags and the button state, while onActivityResult handles the node and mode pickers.
 * init must bind the views and onActivityCreated must set mainAtyVM before any click handler or
 * HTTP callback runs.
 */
package com.galdalio.clash.fragment.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.ConnectionModeActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.service.ConnectionService
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.MarqueeTextView
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewKeFu
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * Implements CoroutineScope through ioScope, so a bare launch in this class runs on
 * Dispatchers.IO, and blocks that touch views pass Dispatchers.Main or use lifecycleScope instead.
 */
class HomeFragment : BaseFragment(), CoroutineScope {

    /**
     * State codes are passed to stateChanged and request codes to startActivityForResult. The
     * flags live in the companion, so every instance of the fragment shares them.
     */
    companion object {
        const val Clash_Started = 11
        const val Clash_Starting = 22
        const val Clash_Stop = 33

        //是否打开连接
        const val REQUEST_CONNECT = 1

        //节点选择页面请求码
        const val CHECK_NODE_REQUEST_CODE = 2
        const val CHECK_NODE_RESULT_CODE = 3
        const val Proxy_Mode_REQUEST_CODE = 4

        /**
         * Exposed as a static field to Java callers. In this class it is written only by
         * ClashReceiver on the started and stopped broadcasts, and it decides whether the
         * accelerate button stops or starts the VPN.
         */
        @JvmStatic
        var clashRunning = false
        /**
         * Set from the boolean "mode" extra of ACTION_GLOBAL_MODE. refreshGlobalMode reads it to
         * choose the mode icon and whether to apply the global node selection.
         */
        var isGlo = false
    }

    /**
     * In global mode this only delegates to applyGlobalSelection, and only while Clash runs. In
     * rule mode it waits, switches the session override to Rule, waits again, then selects the
     * saved node in the first group that is not GLOBAL. It returns early when the binder is
     * missing, the core reports no groups or no node name is saved.
     */
    class SyncSelectedNode(private val isGlobal: Boolean, private val fragment: HomeFragment) {
        suspend fun run() {
            if (isGlobal) {
                if (clashRunning) {
                    fragment.applyGlobalSelection()
                }
                return
            }
            if (!clashRunning) {
                return
            }
            delay(1000L)

            val service = UIMainActivity.clashBinder ?: return  // 核心服务有效性检查
            val names = service.queryProxyGroupNames(false)  // 获取策略组列表,如果找不到策略组就退出流程
            Log.i("checkGlo names==>$names")
            if (names.isEmpty()) {
                return
            }

            val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")  // 手动恢复选中节点
            Log.i("selected_name ==>$selectedName")
            if (TextUtils.isEmpty(selectedName)) {
                return
            }

            // The session override is read, only its mode is changed, and it is written back, so
            // the other override fields keep the values just queried.
            val slot = Clash.OverrideSlot.Session
            val session = service.queryOverride(slot)
            session.mode = TunnelState.Mode.Rule
            service.patchOverride(slot, session)

            delay(500L)

            // Group choice, for example: ["GLOBAL","Proxy"] gives "Proxy"; ["GLOBAL"] alone gives
            // "GLOBAL" because the size is below 2; ["Proxy","Auto"] gives "Proxy".
            val firstGroup = names.get(0)
            val group = if ((names.size >= 2) && "GLOBAL" == firstGroup) {
                names[1]
            } else {
                firstGroup
            }
            // The !! holds because null and empty names already returned above.
            service.patchSelector(group, selectedName!!)
        }
    }

    /**
     * Switches the session override to Global, then polls until the core lists GLOBAL as its first
     * group. The selector is patched to nodeName whether or not the poll succeeded, after at most
     * about 3 s plus 4 × 1 s.
     */
    class SelectGlobalProxy(private val nodeName: String) {
        suspend fun run() {
            val service = UIMainActivity.clashBinder ?: return
            val slot = Clash.OverrideSlot.Session
            val session = service.queryOverride(slot)
            session.mode = TunnelState.Mode.Global
            service.patchOverride(slot, session)
            delay(3000L)
            // The range 0..3 is inclusive, so there are four checks, and even the last failed
            // check still waits one second before the patch.
            for (i in 0..3) {  // 固定循环次数
                val names = service.queryProxyGroupNames(false)
                if (names.isNotEmpty() && names[0] == "GLOBAL") {  // 条件满足立即退出
                    Log.d("repeat end")
                    break
                }
                Log.d("repeat agent")
                delay(1000L)  // 每次循环等待一秒
            }
            service.patchSelector("GLOBAL", nodeName)
        }
    }

    /**
     * Deletes every profile that profileBinder reports, by uuid. With no binder it only logs and
     * returns.
     */
    class CleanProfilesTask() {
        suspend fun run(): Unit {
            val manager = UIMainActivity.profileBinder  // 获取配置服务端操作对象
            if (manager == null) {
                Log.d("profileBinder is null")  // 记录日志后直接退出
                return
            }

            val profiles = manager.queryAll()  // 循环删除所有配置数据
            for (profile in profiles) {
                Log.d("cleanProfile go delete name==>${profile.name}, uuid==>${profile.uuid}")  // 记录每个删除操作
                manager.delete(profile.uuid)
            }
        }
    }

    /**
     * Turns a registry register-and-launch into one suspend call that ActivityResultResumer
     * resumes with the raw result. requestKey must differ from other live registrations. If the
     * fragment has no activity, the call fails with IllegalStateException.
     */
    class RegisterActivityResult(
        private val fragment: HomeFragment,
        private val requestKey: String,
        private val contract: ActivityResultContract<Any?, Any?>,
        private val input: Any?
    ) {
        suspend fun run(lifecycle: ActivityResultLifecycle, block: () -> Unit) =
            suspendCoroutine<Any?> { c ->
                val registry = fragment.activity?.activityResultRegistry
                val launcher = registry?.register(
                    requestKey,
                    lifecycle,
                    contract,
                    ActivityResultResumer(c)
                )
                // block runs after registration and before launch, so a caller can move the
                // lifecycle forward between the two steps.
                block()
                // Detached, nothing is registered; the caller gets an error instead of waiting forever.
                launcher?.launch(input) ?: c.resumeWithException(IllegalStateException("fragment not attached"))
            }

        /**
         * 将ActivityResult结果恢复给协程的调用方
         */
        private class ActivityResultResumer(
            private val continuation: Continuation<Any?>
        ) : ActivityResultCallback<Any?> {

            override fun onActivityResult(result: Any?) {
                continuation.resume(result)
            }
        }
    }

    /**
     * A standalone IO scope with no Job bound to the fragment's lifecycle. coroutineContext
     * returns its context, which is why launch without a dispatcher runs off the main thread.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    override val coroutineContext: CoroutineContext
        get() = ioScope.coroutineContext

    /**
     * All these view fields are assigned in bindViews. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var noticeTv: MarqueeTextView
    lateinit var noticeBackgroundLayout: LinearLayout
    lateinit var intelligentModeLayout: ConstraintLayout
    lateinit var acceleratedStartupIv: AppCompatImageView
    lateinit var countryIv: AppCompatImageView
    lateinit var nodeNameTv: TextView
    lateinit var proxyModeIv: AppCompatImageView
    lateinit var proxyModeTv: TextView
    lateinit var expirationTimeTv: TextView
    lateinit var refreshExpireIv: ImageView
    lateinit var customerLayout: LinearLayout
    lateinit var bindingTv: TextView
    lateinit var lineLayout: ConstraintLayout
    lateinit var activityLayout: ConstraintLayout
    lateinit var memberLayout: ConstraintLayout
    /**
     * Holds every ClashReceiver registered by registerClashReceiver. The list is typed Any, so
     * onDestroy filters it to BroadcastReceiver before unregistering.
     */
    private val receivers = ArrayList<Any>()

    /**
     * Filled by the getNodeOther callback in applyGlobalSelection. Its first entry's name becomes
     * the GLOBAL selection.
     */
    var proList: MutableList<ClashNodebBean>? = null
    lateinit var mainAtyVM: MainAtyVM

    /**
     * Gives each startActivityForResultAwait call its own registry key ("0", "1", ...).
     * getAndIncrement keeps the keys distinct even for concurrent calls.
     */
    private val requestCounter = AtomicInteger(0)


    private var isConnecting = false

    /**
     * -1 means the server has issued no connection id. The AppStartupStatus reply sets it, and
     * appUpStatus and appStopStatus are sent only when it is set.
     */
    private var connectId :Int = -1


    /**
     * Built with a null handler, so onReceiveResult runs on whatever thread sends the result. Each
     * result triggers a status report for the current connectId. The "data" string is only logged.
     */
    private val serviceReceiver: ResultReceiver =
        object : ResultReceiver(null) {
            public override fun onReceiveResult(
                resultCode: Int,
                resultData: Bundle,
            ) {
                val ping = resultData.getString("data")
                Log.d("ping to from Service: $ping")
                if(connectId != -1) {
                    mainAtyVM.appUpStatus(connectId)
                }
            }
        }


    /**
     * Listens for the start, stop, stop-request, global-mode and override broadcasts.
     * ACTION_OVERRIDE_CHANGED reaches onReceive but matches none of its branches, so it is only
     * logged.
     */
    private fun registerClashReceiver() {
        val intent = IntentFilter()
        // 注册 连接/释放连接 广播
        intent.addAction(Intents.ACTION_CLASH_STARTED)
        intent.addAction(Intents.ACTION_CLASH_STOPPED)
        intent.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        intent.addAction(Intents.ACTION_GLOBAL_MODE)
        intent.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        // Apps targeting API 34 and running on API 34 or later must give an export flag when
        // registering a runtime receiver. RECEIVER_NOT_EXPORTED keeps other apps from delivering
        // these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && requireContext().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A new ClashReceiver is created on each call and kept in receivers until onDestroy.
            requireContext().registerReceiver(ClashReceiver().also { receivers.add(it) }, intent, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(ClashReceiver().also { receivers.add(it) }, intent)
        }
    }

    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout,
    ) {
        // The home screen draws its own header, so the base fragment's title bar, title and back
        // arrow are hidden.
        titleBarRl.visibility = View.GONE
        titleTv.visibility = View.GONE
        backIv.visibility = View.GONE

        val rootView = View.inflate(CommonUtils.getApp(), R.layout.home_fragment_layout, null)
        // bindViews must run before bindTexts, because bindTexts writes to bindingTv, proxyModeTv
        // and nodeNameTv, which bindViews assigns.
        bindViews(rootView)
        bindTexts(rootView)
        container.addView(rootView)
    }

    /**
     * Fills the static labels from resources. The binding link stays visible unless the remembered
     * username passes the email or phone-number check.
     */
    fun bindTexts(rootView: View) {
        rootView.findViewById<TextView>(R.id.tvCustomer).text =
            requireActivity().resources.getString(R.string.kefu) //客服
        bindingTv.text = requireActivity().resources.getString(R.string.binding) //绑定
        proxyModeTv.text = requireActivity().resources.getString(R.string.IntelligentMode) //智能模式
        nodeNameTv.text = requireActivity().resources.getString(R.string.AutomaticSelection) //自动选择
        rootView.findViewById<TextView>(R.id.tvExpirationTimeTxt).text =
            requireActivity().resources.getString(R.string.expire_date)
        rootView.findViewById<TextView>(R.id.tvGetMember).text = requireActivity().resources.getString(R.string.getMember) //领会员
        rootView.findViewById<TextView>(R.id.tvGetMemberStr).text = requireActivity().resources.getString(R.string.MoreWonderful) //更多精彩...
        val userName = MMKV.defaultMMKV().decodeString("remember_username")
        if (PayUtils.isEmail(userName) || PayUtils.isPhoneNumber(userName)){
            bindingTv.visibility = View.GONE
        }else{
            bindingTv.visibility = View.VISIBLE
        }
    }

    /**
     * A marquee only scrolls while its TextView is focused, single-line and scrolling
     * horizontally, which is why focus and the scroll flags are set together. Int.MAX_VALUE
     * repeats it without practical end. An empty notice hides the whole banner, and a non-empty
     * one does not make a hidden banner visible again.
     */
    fun showNotice(noticeData : String){
        if (noticeData.isNotEmpty()) {
            noticeTv.setText(noticeData)
            noticeTv.requestFocus()
            noticeTv.setMarqueeRepeatLimit(Int.MAX_VALUE)
            noticeTv.setFocusable(true)
            noticeTv.setEllipsize(TextUtils.TruncateAt.MARQUEE)
            noticeTv.setSingleLine()
            noticeTv.setFocusableInTouchMode(true)
            noticeTv.setHorizontallyScrolling(true)
        }else{
            noticeBackgroundLayout.visibility = View.GONE
        }
    }

    /**
     * Looks up every view and wires the click handlers. It then fills in the expiry date, the mode
     * icon from UIMainActivity.newMainActGlo and the saved node name.
     */
    fun bindViews(rootView: View) {
        customerLayout = rootView.findViewById(R.id.llCustomer)
        bindingTv = rootView.findViewById(R.id.tvBinding)
        noticeTv = rootView.findViewById(R.id.tvNotice)
        noticeBackgroundLayout = rootView.findViewById(R.id.llNoticeBackground)
        intelligentModeLayout = rootView.findViewById(R.id.llIntelligentMode)
        acceleratedStartupIv = rootView.findViewById(R.id.acceleratedStartup)
        countryIv = rootView.findViewById(R.id.countryIv)
        nodeNameTv = rootView.findViewById(R.id.nodeNameTv)
        proxyModeIv = rootView.findViewById(R.id.iv_proxy_mode)
        proxyModeTv = rootView.findViewById(R.id.tv_proxy_model)
        expirationTimeTv = rootView.findViewById(R.id.tvExpirationTime)
        refreshExpireIv = rootView.findViewById(R.id.refresh_expire_iv)

        lineLayout = rootView.findViewById(R.id.llLine)
        activityLayout = rootView.findViewById(R.id.clActivity)
        memberLayout = rootView.findViewById(R.id.clMember)

        //选择线路
        lineLayout.setOnClickListener { view ->
            if (isVpnExpired()) {
                // An expired account gets a non-cancelable dialog whose button opens the recharge
                // page. Otherwise the node picker opens and reports back through the
                // CHECK_NODE_REQUEST_CODE branch of onActivityResult.
                if (isAdded) {
                    MaterialDialog(requireContext()).show {
                        cancelable(false)
                        cornerRadius(res = R.dimen.dp_10)
                        customView(
                            R.layout.expired_recharge__layout,
                            scrollable = false,
                            noVerticalPadding = true,
                            horizontalPadding = false,
                        )
                        val ckRecharge = getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
                        ckRecharge.setOnClickListener {
                            returnToRechargeWeb()
                            this.dismiss()
                        }
                    }
                }
            } else {
                var intent = Intent(CommonUtils.getApp(), ChangeNodeActivity::class.java)
                // Both extras are added only when newUuid is set, so without it the picker also
                // gets no running flag.
                if (!TextUtils.isEmpty(UIMainActivity.newUuid)) {
                    intent.putExtra("current_node", UIMainActivity.newUuid)
                    intent.putExtra("vpn_is_runing", clashRunning)
                }
                startActivityForResult(intent, CHECK_NODE_REQUEST_CODE)
            }
        }

        //客服点击事件处理
        customerLayout.setOnClickListener { view ->
            var intent = Intent(requireActivity(), BZYWebViewKeFu::class.java)
            startActivity(intent)
        }
        //绑定点击事件处理
        bindingTv.setOnClickListener { view ->

            showBandChoose()

        }
        //连接模式
        intelligentModeLayout.setOnClickListener { view ->
            startActivityForResult(Intent(activity, ConnectionModeActivity::class.java), Proxy_Mode_REQUEST_CODE)
        }
        // The refresh icon next to the expiry date asks the host activity to check the login
        // again.
        refreshExpireIv.setOnClickListener { view -> goCheckLoginIfAttached() }
        //加速启动
        acceleratedStartupIv.setOnClickListener { view ->
            if (clashRunning) {
                //关闭加速
                val rxDialogSureCancel = RxDialogSureCancel(activity)
                // While Clash runs, this button asks for confirmation before stopping. Otherwise
                // it starts Clash only when UIMainActivity reports a subscription, and shows the
                // tooFast toast when it does not.
                if (isAdded) rxDialogSureCancel.setContent(requireActivity().resources.getString(R.string.StopAccelerating)) //停止加速？
                rxDialogSureCancel.cancelListener = View.OnClickListener { rxDialogSureCancel.cancel() }
                rxDialogSureCancel.sureListener =
                    View.OnClickListener {
                        // The upload timer stops first, then the service, then the server is told
                        // about the stop. A successful AppStopStatus reply stops ConnectionService
                        // in httpSuccess.
                        stopUploadTimerIfAttached()
                        stopClash()
                        Log.d("NewAccFragment  connectId：：：${connectId}")
                        if(connectId != -1){
                            //断开连接
                            mainAtyVM.appStopStatus(connectId)
                        }
                        rxDialogSureCancel.cancel()
                        isConnecting = false
                    }
                rxDialogSureCancel.show()
            } else {
                //启动加速
                android.util.Log.i(
                    "AAAAAAAAAAAAA::",
                    "data isSubbed::: " + UIMainActivity.isSubbed(),
                )
                if (UIMainActivity.isSubbed()) {
                    startClash()
                } else {
                    val string = resources.getString(R.string.tooFast)
                    RxToast.success(string)
                }
            }
        }
        //你的活动
        activityLayout.setOnClickListener { view ->
            startActivity(Intent(CommonUtils.getApp(), ActivityActivity::class.java))
        }
        //获取会员
        memberLayout.setOnClickListener { view -> returnToRechargeWeb() }

        setExpireDate()
        updateProxyModeIcon(UIMainActivity.newMainActGlo)
        var selected_name = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        if (!TextUtils.isEmpty(selected_name)) {
            updateNodeName(selected_name!!)
        }
    }

    /**
     * Called from IO coroutines, so the view update is posted to Main. The flag comes from the
     * first country name found in the fixed order below, so the order decides ties. For example, a
     * name containing 香港 shows flag_china, a name containing 美国 shows flag_usa, and a name with
     * none of them shows the generic location icon.
     */
    fun updateNodeName(nodeName: String) {
        launch(Dispatchers.Main) {
            nodeNameTv.text = nodeName
            if (nodeName.contains("中国", true)) {
                countryIv.setImageResource(R.drawable.flag_china)
            } else if (nodeName.contains("香港", true)) {
                countryIv.setImageResource(R.drawable.flag_china)
            } else if (nodeName.contains("日本", true)) {
                countryIv.setImageResource(R.drawable.flag_japan)
            } else if (nodeName.contains("韩国", true)) {
                countryIv.setImageResource(R.drawable.flag_korea)
            } else if (nodeName.contains("美国", true)) {
                countryIv.setImageResource(R.drawable.flag_usa)
            } else if (nodeName.contains("德国", true)) {
                countryIv.setImageResource(R.drawable.flag_germany)
            } else if (nodeName.contains("法国", true)) {
                countryIv.setImageResource(R.drawable.flag_france)
            } else if (nodeName.contains("俄罗斯", true)) {
                countryIv.setImageResource(R.drawable.flag_russia)
            } else if (nodeName.contains("新加坡", true)) {
                countryIv.setImageResource(R.drawable.flag_singapore)
            } else if (nodeName.contains("英国", true)) {
                countryIv.setImageResource(R.drawable.flag_uk)
            } else if (nodeName.contains("澳大利亚", true)) {
                countryIv.setImageResource(R.drawable.flag_australia)
            } else if (nodeName.contains("印度", true)) {
                countryIv.setImageResource(R.drawable.flag_india)
            } else if (nodeName.contains("加拿大", true)) {
                countryIv.setImageResource(R.drawable.flag_canada)
            } else {
                countryIv.setImageResource(R.drawable.ic_s_location)
            }
        }
    }

    /**
     * The icon is always updated, but the label only while the fragment is attached, because
     * Fragment.resources throws IllegalStateException when it is detached.
     */
    fun updateProxyModeIcon(isGlo: Boolean) {
        if (isGlo) {
            proxyModeIv.setImageResource(R.drawable.ic_s_global)
            if (isAdded) proxyModeTv.text = resources.getString(R.string.GlobalMode) //全局模式
        } else {
            proxyModeIv.setImageResource(R.drawable.smart)
            if (isAdded) proxyModeTv.text = resources.getString(R.string.IntelligentMode) //智能模式
        }
    }

    /**
     * An expired account gets only the recharge dialog. Otherwise a coroutine on the IO scope
     * makes sure a profile is active, starts the service, awaits consent if an intent comes back,
     * and reports startup so that httpSuccess can start ConnectionService.
     */
    fun startClash() {
        if (isVpnExpired()) {
            if (isAdded) {
                MaterialDialog(requireContext()).show {
                    cancelable(false)
                    cornerRadius(res = R.dimen.dp_10)
                    customView(
                        R.layout.expired_recharge__layout,
                        scrollable = false,
                        noVerticalPadding = true,
                        horizontalPadding = false,
                    )
                    val ckRecharge = getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
                    ckRecharge.setOnClickListener {
                        returnToRechargeWeb()
                        this.dismiss()
                    }
                }
            }
            return
        }

        // This launch has no dispatcher, so it runs on ioScope's IO dispatcher. Without
        // profileBinder the start is silently skipped.
        launch {
            val profileBinder = UIMainActivity.profileBinder ?: return@launch
            var active = profileBinder.queryActive()
            // A profile is chosen only when none is active. The one named by Conf.getClashConfName
            // is preferred.
            if (active == null) {
                Log.d("startClash: 未选择")
                val profiles = profileBinder.queryAll()
                val find = profiles.find { it.name == Conf.getClashConfName(context) }
                var isFind = false
                if (find != null) {
                    Log.d("new setactive name " + find.name)
                    profileBinder.setActive(find)
                    UIMainActivity.newUuid = find.uuid.toString()
                    isFind = true
                }
                // With no name match, every profile is made active in turn, so the last one in
                // queryAll order stays active and newUuid holds its uuid.
                if (!isFind) {
                    for (it in profileBinder.queryAll()) {
                        profileBinder.setActive(it)
                        UIMainActivity.newUuid = it.uuid.toString()
                    }
                }

                // The 500 ms pause happens only after a profile was activated here, before the
                // service is started.
                delay(500)
            }
            // A non-null intent from startClashService is launched for result, and the service is
            // started again on RESULT_OK. A null intent goes straight to the startup report.
            val intent = context?.startClashService()
            try {
                // The upload timer starts before the consent prompt. A declined prompt or any
                // exception below stops it again.
                startUploadTimerIfAttached()
                if (intent != null) {
                    val startActivityForResult = ActivityResultContracts.StartActivityForResult()
                    // startActivityForResultAwait switches to Main itself, so calling it from this
                    // IO coroutine is fine. If the fragment is detached, requireActivity throws
                    // inside it and the catch below stops the timer.
                    val result: ActivityResult = startActivityForResultAwait(startActivityForResult, intent)
                    if (result.resultCode == Activity.RESULT_OK) {
                        stateChanged(Clash_Starting, true)
                        context?.startClashService()
                        //创建连接
                        mainAtyVM.appStartupStatus()
                    } else {
                        // Consent declined: nothing starts, so the upload timer stops again.
                        stopUploadTimerIfAttached()
                    }
                }else{
                    mainAtyVM.appStartupStatus()
                }
            } catch (e: Exception) {
                stopUploadTimerIfAttached()
                e.printStackTrace()
            }
        }
    }

    /**
     * Registers with a fresh ActivityResultLifecycle, then starts it, then launches.
     * ActivityResultRegistry refuses a LifecycleOwner that is already STARTED, so registration has
     * to come before start(). The continuation is resumed with the contract's parsed output.
     */
    private suspend fun <I, O> startActivityForResultAwait(
        contract: ActivityResultContract<I, O>,
        input: I,
    ): O = withContext(Dispatchers.Main) {
        val requestKey = requestCounter.getAndIncrement().toString()
        ActivityResultLifecycle().use { lifecycle, start ->
            suspendCoroutine { continuation ->
                requireActivity().activityResultRegistry.register(requestKey, lifecycle, contract) {
                    continuation.resume(it)
                }.apply { start() }.launch(input)
            }
        }
    }

    //返回备选充值网站
    private fun returnToRechargeWeb() {
        // These host helpers do nothing when the fragment has no activity, and otherwise forward
        // to UIMainActivity.
        if (activity != null) {
            (activity as UIMainActivity).goBackupRechargeWeb()
        }
    }

    /**
     * Started in startClash before consent. Stopped on a declined prompt, an exception, a
     * confirmed stop, ACTION_CLASH_STOPPED and cleanUserInfo.
     */
    fun startUploadTimerIfAttached() {
        if (activity != null) {
            (activity as UIMainActivity).startUploadTimer()
        }
    }

    fun stopUploadTimerIfAttached() {
        if (activity != null) {
            (activity as UIMainActivity).stopUploadTimer()
        }
    }

    fun goCheckLoginIfAttached() {
        if (activity != null) {
            (activity as UIMainActivity).goCheckLogin()
        }
    }

    /**
     * isGlo decides the icon and, when true, applyGlobalSelection runs on IO. The stored
     * global_model flag is read for the log line only. It is called after Clash starts, after a
     * node is picked and after the mode picker returns.
     */
    private fun refreshGlobalMode() {
        val isGlobal = isGlo
        val isGlobal2 = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>" + isGlobal + ", isGlobal2==>" + isGlobal2)
        updateProxyModeIcon(isGlobal)

        launch(Dispatchers.IO) {
            if (isGlobal) {
                applyGlobalSelection()
            }
        }
    }


    /**
     * Deletes every profile on IO without waiting, so cleanUserInfo moves on to the login screen
     * at once.
     */
    private fun launchBackgroundWork() {
        launch(Dispatchers.IO) {
            val profileBinder = UIMainActivity.profileBinder ?: return@launch
            for (profile in profileBinder.queryAll()) {
                profileBinder.delete(profile.uuid)
            }
        }
    }

    //切换为全局模式并选择已保存的节点，没有已保存节点时先获取节点列表
    suspend fun applyGlobalSelection(){

        // The saved node name is read from MMKV here, not taken from any caller. With no saved
        // name, the node list is fetched from subUrl and GLOBAL is patched to the first node
        // asynchronously, without switching the mode. With a saved name, the mode becomes Global
        // and the same wait-and-poll as SelectGlobalProxy runs before the patch.
        var selected_name = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        Log.d("getNodes selected_name==>$selected_name")

        if(TextUtils.isEmpty(selected_name)){
            UIMainActivity.subUrl?.let {
                mainAtyVM.getNodeOther(it,object : AsyncCallBackListener {
                    override fun suc(data: Any?) {
                        proList = data as MutableList<ClashNodebBean>
                        // An empty list returns here, leaving the GLOBAL selection unchanged.
                        val node_name = proList?.firstOrNull()?.name ?: return
                        if (!TextUtils.isEmpty(node_name)) {
                            GlobalScope.launch(Dispatchers.IO) {
                                UIMainActivity.clashBinder?.patchSelector("GLOBAL", node_name)
                            }
                        }
                    }

                    // Errors and failed responses leave the selection as it is.
                    override fun err(msg: String, exception: java.lang.Exception?) {
                    }

                    override fun faild(response: Response) {
                    }
                } )
            }

        }else {

            val clashBinder = UIMainActivity.clashBinder ?: return

            var override = clashBinder.queryOverride(Clash.OverrideSlot.Session)
            override.mode = TunnelState.Mode.Global

            clashBinder.patchOverride(Clash.OverrideSlot.Session, override)

            delay(3000)
            var index = 0
            // index grows only on a miss, so the loop checks at most four times. A hit breaks out
            // before the delay, which gives a worst case of 3 s + 4 × 1 s.
            while (index <= 3) {
                val queryProxyGroupNames = clashBinder.queryProxyGroupNames(false)
                if(!queryProxyGroupNames.isEmpty() && queryProxyGroupNames[0].equals("GLOBAL")){
                    Log.d("repeat end")
                    break
                }else{
                    Log.d("repeat agent")
                    index++
                }
              delay(1000)
            }

            // The !! holds because the empty and null case took the branch above.
            clashBinder.patchSelector("GLOBAL", selected_name!!)
        }
    }

    /**
     * Logs the user out. It removes the tokens and saved node keys, stops Clash if it runs, stops
     * the timer and heartbeat, deletes profiles in the background, then opens LoginActivity and
     * finishes the host activity last.
     */
    fun cleanUserInfo() {
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")

        Log.d("cleanUserInfo clashRunning==>" + clashRunning)
        if(clashRunning){
            //断开连接
            stopClash()
        }
        stopUploadTimerIfAttached()

        mainAtyVM.stopHeartBeat()
        launchBackgroundWork()
        //回到登录页面
        startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
        requireActivity().finish()
    }

    private fun showBandChoose() {
        // The choice made in the dialog is passed to BandPhoneActivity as the isPhone extra.
        val dialog = DialogBandChoose(requireActivity())
        dialog.onBandClickListener = object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val intent: Intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }
        }
        dialog.show()
    }

    /**
     * REQUEST_CONNECT starts Clash on RESULT_OK unless it already runs, and otherwise closes a
     * showing loading dialog. The node and mode branches refresh the display and the global
     * selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("onActivityResult ==>>>  requestCode:$requestCode  resultCode:$resultCode")
        when (requestCode) {
            REQUEST_CONNECT -> {
                if (resultCode == Activity.RESULT_OK) {
                    //连接 vpn, 开启代理程序
                    if (clashRunning) {
                        Log.d("clashRunning " + clashRunning)
                    } else {
                        startClash()
                    }
                } else {
                    if (this::loadingDialog.isInitialized && loadingDialog.isShowing) {
                        loadingDialog.cancel()
                    }
                }
            }
            CHECK_NODE_REQUEST_CODE -> {
                // With no data or no node name nothing changes. A missing running flag reads as
                // null, which counts as false below.
                val selectNodeName = data?.getExtras()?.getString("select_node_name")
                val vpn_is_running = data?.getExtras()?.getBoolean("vpn_is_runing")
                Log.d("onActivityResult ==>>>  Node:$selectNodeName")

                // Cases traced: picker saw it running and it is stopped now, so only the later
                // start fires. Picker saw it stopped and it is stopped, so only the first start
                // fires. Clash is running now, so neither fires.
                if (selectNodeName != null) {
                    // 更新节点
                    updateNodeName(selectNodeName)
                    // 重新连接启动 (a picker that saw the VPN running has it restarted below instead)
                    if (clashRunning || vpn_is_running == true) {
                        Log.d("clashRunning " + clashRunning)
                    } else {
                        startClash()
                    }
                    refreshGlobalMode()

                    // The later start runs only for a picker that saw the VPN running, which the
                    // start above skipped.
                    if (vpn_is_running == true) {
                        if (!clashRunning) {
                            startClash()
                        }
                    }
                }
            }
            // isGlo may already have been updated by an ACTION_GLOBAL_MODE broadcast, so the
            // refresh reads the current value.
            Proxy_Mode_REQUEST_CODE -> {
                refreshGlobalMode()
            }
        }
    }

    /**
     * Startup, update and stop failures are only logged. A failed startup leaves connectId
     * unchanged, so no status reports follow it.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> Log.d("AppStartupStatus is Failure " +httpStatus.msg)
            HttpReqType.AppUpStatus -> Log.d("AppUpStatus is Failure " +httpStatus.msg)
            HttpReqType.AppStopStatus -> Log.d("AppStopStatus is Failure " +httpStatus.msg)
            else -> {
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success " +httpStatus.rsp)
                // The id is kept in the field and in MMKV under "connectId". ConnectionService is
                // started only if it is not already running, so a running service never receives
                // this intent or its serviceReceiver.
                val response = httpStatus.rsp as AppStartupStatus
                val id = response.data?.id
                id?.let {
                    connectId = it
                    MMKV.defaultMMKV().encode("connectId", it)
                    //连接 VPN
                    val intent = Intent(requireContext(), ConnectionService::class.java)
                    intent.putExtra("receiver", serviceReceiver)
                    val isServiceRunning =
                        Utils.isServiceRunning(requireContext(), ConnectionService::class.java)
                    android.util.Log.i("AppStartupStatus","data::${isServiceRunning}")
                    if (!isServiceRunning){
                        requireContext().startService(intent)
                    }
                }
            }
            HttpReqType.AppUpStatus -> Log.d("AppUpStatus is Success " +httpStatus.rsp)
            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success " +httpStatus.rsp)
                val intent = Intent(requireContext(), ConnectionService::class.java)
                requireContext().stopService(intent)
            }
            // The notice is shown only for code 1000 with a non-null notice. Other replies leave
            // the banner as it was.
            HttpReqType.NoticeInfo -> {
                val response = httpStatus.rsp as PhDownloadUrlRsp
                if (response.code == 1000){
                    response.data?.let {data->
                        data.notice?.let {
                            showNotice(it)
                        }
                    }
                }
            }
            else -> {
            }
        }

    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    /**
     * Stops ConnectionService if it still runs, then unregisters every receiver this fragment
     * registered and empties the list.
     */
    override fun onDestroy() {
        super.onDestroy()
        val isServiceRunning = Utils.isServiceRunning(requireContext(), ConnectionService::class.java)
        if(isServiceRunning){
            val intent = Intent(requireContext(), ConnectionService::class.java)
            requireContext().stopService(intent)
        }
        // The broadcast receivers registered in onActivityCreated go with the fragment.
        receivers.filterIsInstance<BroadcastReceiver>().forEach { requireContext().unregisterReceiver(it) }
        receivers.clear()
    }
    /**
     * Every use checks isInitialized first, so while it is unset the dialog calls are skipped.
     */
    lateinit var loadingDialog: RxDialogShapeLoading
    /**
     * An inner class, so it reads and writes the fragment's views and flags directly. A receiver
     * registered without a Handler gets onReceive on the main thread. ACTION_GLOBAL_MODE only
     * stores the flag, and the icon follows at the next refreshGlobalMode.
     */
    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            Log.i("action==>" + intent?.getAction())
            if (intent?.getAction() == Intents.ACTION_CLASH_STARTED) {
                if (this@HomeFragment::loadingDialog.isInitialized) loadingDialog.cancel()
                acceleratedStartupIv.isSelected = true
                clashRunning = true
                if (isAdded) {
                    RxToast.success(resources.getString(R.string.AccelerateSuccess))
                }
                // Once Clash runs, the global node selection is reapplied when isGlo is set.
                refreshGlobalMode()
            } else if (intent?.getAction() == Intents.ACTION_CLASH_STOPPED) {
                if (this@HomeFragment::loadingDialog.isInitialized) loadingDialog.cancel()
                acceleratedStartupIv.isSelected = false
                clashRunning = false
                stopUploadTimerIfAttached()
            } else if (intent?.getAction() == Intents.ACTION_CLASH_REQUEST_STOP) {
                Log.d("ACTION_CLASH_REQUEST_STOP")
                if (this@HomeFragment::loadingDialog.isInitialized && !loadingDialog.isShowing) {
                    if (isAdded) loadingDialog.setMessage(resources.getString(R.string.Disconnecting)) //正在断开...
                    loadingDialog.show()
                }
            } else if (intent?.getAction() == Intents.ACTION_GLOBAL_MODE) {
                val mode = intent.getBooleanExtra("mode", false)
                Log.d("ACTION_Glo_Mode mode==>" + mode)
                isGlo = mode
            }
        }
    }

    //vpn有效期是否已过期
    private fun isVpnExpired(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0L) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>" + validPeriod + ", nowTime==>" + nowTime)
            return validPeriod < nowTime
        }
        return true
    }

    /**
     * Runs on lifecycleScope's main dispatcher, so it may set text and colours directly. When
     * expired, it shows red "account expired" text, or "--" while detached. Otherwise it shows the
     * expiry in blue, in a Chinese-style pattern by default or an English pattern.
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate() {
        lifecycleScope.launch {
            val isVpnExp = isVpnExpired()
            val remainingTimeStr = if (isVpnExp) {
                if (isAdded) {
                    context?.let { ctx ->
                        expirationTimeTv.setTextColor(ContextCompat.getColor(ctx, R.color.red))
                    }
                    resources.getString(R.string.AccountExpired) //账号已过期
                } else "--"

            } else {
                // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the
                // stored Long is formatted directly.
                val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
                var format = SimpleDateFormat("yyyy年MM月dd日 HH:mm")

                // With no stored language, an "en" system language picks the English pattern. With
                // one stored, only "English" picks it, whatever the system language is.
                val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
                if (languageInfo.isNullOrEmpty()) {
                    var resources = resources // 获取你的资源对象
                    var configuration = resources.configuration

                    val locale = configuration.locale // 获取当前的Locale对象

                    val currentLanguage = locale.language // 获取当前的语言代码
                    if (currentLanguage.equals("en")) {
                        format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        } else SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    }
                } else {
                    if (languageInfo.equals("English")) {
                        format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        } else SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    }
                }
                // 账号有效期
                context?.let { ctx ->
                    expirationTimeTv.setTextColor(ContextCompat.getColor(ctx, R.color.blue_0136CB))
                }
                format.format(validPeriod)
            }
            expirationTimeTv.text = remainingTimeStr
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        // mainAtyVM is first assigned here. A click handler or callback that reaches it earlier
        // throws UninitializedPropertyAccessException.
        mainAtyVM =
            ViewModelProvider(this).get(
                MainAtyVM::class.java,
            )
        observe(this, mainAtyVM)
        mainAtyVM.getRunningNoticeInfo() //获取通知栏信息
        // Registered once per activity creation. Broadcasts then update this fragment until
        // onDestroy unregisters the receiver.
        registerClashReceiver()
    }
    override fun onResume() {
        super.onResume()
        // Re-applies the button state from the shared clashRunning flag each time the fragment
        // resumes, without a toast.
        lifecycleScope.launch {
            Log.d("clashRunning==>" + clashRunning)
            if (clashRunning) {
                stateChanged(Clash_Started, false)
            } else {
                stateChanged(Clash_Stop, false)
            }
        }
    }
    /**
     * Starting shows the loading dialog if it is not already showing. Started cancels it, selects
     * the button and toasts only when asked and attached. Stop cancels it and unselects the
     * button. Other values are ignored.
     */
    private fun stateChanged(
        state: Int,
        isToast: Boolean,
    ) {
        Logger.i("!!!!!!!!!!:" + state)
        when (state) {
            Clash_Starting ->
                if (this::loadingDialog.isInitialized && !loadingDialog.isShowing) {
                    if (isAdded) loadingDialog.setMessage(resources.getString(R.string.ConnectingInProgress)) //连接中...
                    loadingDialog.show()
                }
            Clash_Started -> {
                if (this::loadingDialog.isInitialized) loadingDialog.cancel()
                acceleratedStartupIv.isSelected = true
                if (isToast && isAdded)
                    RxToast.success(resources.getString(R.string.AccelerateSuccess))//加速成功！
            }
            Clash_Stop -> {
                if (this::loadingDialog.isInitialized) loadingDialog.cancel()
                acceleratedStartupIv.isSelected = false
            }
        }
    }
    /**
     * Only asks the service to stop. clashRunning and the button change later, when
     * ACTION_CLASH_STOPPED arrives, and a null context does nothing.
     */
    fun stopClash() {
        context?.stopClashService()
    }
}
