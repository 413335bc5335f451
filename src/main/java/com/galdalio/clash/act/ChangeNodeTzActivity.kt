/*
 * Loads the proxy node list for the active Clash profile and shows it in a RecyclerView, where the
 * user can pick a node or run a speed test. Each onStart shows a loading dialog and starts a
 * timeout countdown. It then asks the profile binder, on an IO coroutine, to update or re-point
 * the profile. The finished node JSON arrives by an ACTION_NODE_LIST broadcast, which NodeListBR
 * parses with parseNodes and hands to showNodes. The JSON is cached in MMKV under
 * NODE_All_ITEM_NAME_KEY so initViews can show the last list at once, and the companion nodes list
 * is shared by that first load, the receiver and speedTest.
 */
package com.galdalio.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.NodeTzListAdapter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Also acts as the click listener for the more bar that setMoreBar installs in onCreate; onClick
 * routes it to speedTest.
 */
class ChangeNodeTzActivity : BaseActivity(), View.OnClickListener {
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var viewModel: ChangeNodeVM
    /**
     * Stays null until registerNodeReceiver runs in onCreate; onDestroy unregisters it only when
     * it is set.
     */
    private var nodeListReceiver: BroadcastReceiver? = null
    private lateinit var nodeListRv: RecyclerView
    /**
     * Holds the uuid of the profile that updateProfile last picked.
     */
    private var uuid: UUID? = null
    /**
     * Keeps a speed test from overlapping another test or a pull-to-refresh. It is set on the main
     * thread and cleared inside the IO coroutine of speedTest.
     */
    private var speedTesting = false
    /**
     * Replaces the adapter data and restores the highlight from node_select_name_key. The loop
     * does not break, so with duplicate names the last match wins. With no match, selectedPosition
     * keeps its old value. For example, list [自动选择, A, B] with stored "B" gives selectedPosition
     * 2. A null list leaves the adapter untouched.
     */
    private fun applyNodeList(
        list: MutableList<ClashNodebBean>?,
        activity: ChangeNodeTzActivity,
    ) {
        list?.let {
            activity.nodeListAdapter.setNewInstance(it)
            val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
            for ((index, item) in it.withIndex()) {
                if (item.name == selectedName) {
                    activity.nodeListAdapter.selectedPosition = index
                }
            }
            // A full refresh is needed because selectedPosition was changed without any per-row
            // notification.
            activity.nodeListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Read from the launching intent in onResume and handed back under vpn_is_runing by
     * onBackPressed and by the node click result.
     */
    var vpnRunning = false
    private lateinit var aiBack: AppCompatImageView
    var isCreate = false
    private var timeoutJob: Job? = null
    /**
     * Filled by registerNodeReceiver, which onCreate calls before initViews reads this value.
     */
    private var cachedNodesJson: String? = ""

    val remote = Resource<IRemoteService>()
    /**
     * The starting value is overwritten with 15 by startTimeoutCountdown before the countdown
     * reads it.
     */
    var getNodeTimeOutNum = 5
    /**
     * Copied from NewMainActivity.subUrl in onStart. It decides in updateProfile whether to patch,
     * and NodeListBR stores it as PROFILE_SUB_URL.
     */
    var nowSubUrl = ""
    /**
     * speedTest takes one permit around the health check and gives it back in a finally block, so
     * an exception there does not keep the permit.
     */
    val reloadLock = Semaphore(10)

    companion object {
        // A static list shared across instances. It is replaced on each parse, and speedTest
        // writes measured delays into its items.
        @JvmField
        var nodes: MutableList<ClashNodebBean>? = ArrayList()

        private fun onAiBackClick(
            activity: ChangeNodeTzActivity,
            view: View?,
        ) {
            activity.onBackPressed()
        }

        private fun onIvBackClick(
            activity: ChangeNodeTzActivity,
            it: View,
        ) {
            activity.onBackPressed()
        }

        private fun logFetchStatus(updateStatus: FetchStatus) {
            android.util.Log.d(
                Conf.TAG,
                "new updateStatus: ${Gson().toJson(updateStatus.args)}, pro==>${updateStatus.progress}",
            )
        }

        private fun logUpdateStatus(updateStatus: FetchStatus) {
            Log.d(
                "updateProfile updateStatus: ${Gson().toJson(updateStatus.args)}" +
                    ", pro==>${updateStatus.progress}",
            )
        }

        // Stores the tapped name, then toggles the highlight. Tapping the highlighted row clears
        // it to -1, and tapping another row moves it there. For example, old 2 and tap 2 gives -1,
        // while old 2 and tap 4 redraws rows 2 and 4 with 4 highlighted. It then returns
        // CHECK_NODE_RESULT_CODE with select_node_name set to the 自动选择 label and the vpn flag, and
        // finishes.
        private fun onNodeItemClick(
            activity: ChangeNodeTzActivity,
            adapter: BaseQuickAdapter<*, *>,
            view: View?,
            pos: Int,
        ) {
            val item = adapter.getItem(pos) as ClashNodebBean
            Log.i("select_node : ${item.name}")
            MMKV
                .defaultMMKV()
                .encode("node_select_name_key", item.name)

            val oldSelectedPosition = activity.nodeListAdapter.selectedPosition
            // notifyItemChanged only schedules a rebind, so the old row is redrawn after
            // selectedPosition has moved and shows as unselected.
            activity.nodeListAdapter.notifyItemChanged(oldSelectedPosition)

            activity.nodeListAdapter.selectedPosition =
                if (oldSelectedPosition == pos) {
                    -1
                } else {
                    pos
                }
            activity.nodeListAdapter.notifyItemChanged(pos)
            activity.launch(Dispatchers.IO) {
                val intent = Intent()
                intent.putExtra("select_node_name", "自动选择")
                intent.putExtra("vpn_is_runing", activity.vpnRunning)
                activity.setResult(NewAccFragment.CHECK_NODE_RESULT_CODE, intent)
                activity.finish()
            }
        }
    }

    /**
     * Expects a JSON array whose elements are strings, each holding one node object. For example,
     * ["{..A..}","{..B..}"] gives [自动选择, A, B], three entries. An empty string returns an empty
     * list without the 自动选择 entry. asJsonArray throws when the top level is not an array.
     */
    private fun parseNodes(json: String): MutableList<ClashNodebBean> {
        val result = ArrayList<ClashNodebBean>()
        if (TextUtils.isEmpty(json)) {
            return result
        }
        // 使用 Gson 库将 JSON 字符串转换为 JsonArray
        val gson = Gson()
        val jsonArray = JsonParser.parseString(json).asJsonArray
        // The synthetic 自动选择 entry is always first, so in any non-empty result the real nodes
        // start at index 1.
        result.add(
            ClashNodebBean(
                "自动选择",
                "",
                "",
                1,
                "",
                "",
                0,
                true,
            ),
        )
        for (index in 0 until jsonArray.size()) {
            // 遍历 JSON 数组并将每个 JsonElement 转换为 ClashNodebBean 对象 并设置随机延迟
            val nodeElement = jsonArray.get(index).asString
            val node = gson.fromJson(nodeElement, ClashNodebBean::class.java)
            // Each parsed node is given a placeholder delay from
            // Utils.generateRandomTwoDigitNumber(10, 60) until speedTest writes measured values.
            node.delay = Utils.generateRandomTwoDigitNumber(10, 60)
            result.add(node)
        }
        return result
    }

    /**
     * registerNodeReceiver must run before initViews because it loads cachedNodesJson, which
     * initViews parses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        setMoreBar("线路测速", this)
        viewModel = ViewModelProvider(this)[ChangeNodeVM::class.java]

        registerNodeReceiver()

        initViews()
    }

    /**
     * Created with the activity instance, so it already exists when initNodeList attaches it in
     * onCreate.
     */
    var nodeListAdapter = NodeTzListAdapter(R.layout.node_tz_list_item_layout)

    private fun initNodeList() {
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter

        nodeListAdapter.setOnItemClickListener { adapter, view, pos ->
            ChangeNodeTzActivity.onNodeItemClick(this, adapter, view, pos)
        }
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it.
     */
    private fun registerNodeReceiver() {
        cachedNodesJson = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "")
        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        nodeListReceiver = NodeListBR()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nodeListReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(nodeListReceiver, filter)
        }
    }

    /**
     * A pull runs updateProfile(false) without the loading dialog or the timeout, and is refused
     * while a speed test runs. updateProfile returns as soon as its coroutine is launched, so the
     * spinner is switched off at once. NodeListBR also clears it when the list arrives.
     */
    private fun initSwipeLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (speedTesting) {
                        RxToast.info("正在测速中.")
                        swipeLayout.isRefreshing = false
                        return
                    }
                    Log.d("onRefresh")
                    swipeLayout.isRefreshing = true
                    updateProfile(false)
                    Log.d("onRefresh end")
                    swipeLayout.isRefreshing = false
                }
            },
        )
    }

    /**
     * Both aiBack and iv_back leave through onBackPressed, so each returns the same result. The
     * cached list is shown here, before onStart requests a fresh one.
     */
    private fun initViews() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener {
            onAiBackClick(this, it)
        }
        swipeLayout = findViewById(R.id.swipeLayout)
        initSwipeLayout()

        nodeListRv = findViewById(R.id.rv_node_list)

        val backIV = findViewById<ImageView>(R.id.iv_back)
        backIV.setOnClickListener {
            onIvBackClick(this, it)
        }

        initNodeList()

        if (!TextUtils.isEmpty(cachedNodesJson)) {
            nodes = parseNodes(cachedNodesJson!!)
            showNodes(nodes)
        }
    }

    /**
     * Posts to the UI thread because speedTest calls this from an IO coroutine.
     */
    private fun showNodes(list: MutableList<ClashNodebBean>?) {
        runOnUiThread {
            applyNodeList(
                list,
                this,
            )
        }
    }

    // 获取节点超时倒计时
    private fun startTimeoutCountdown() {
        // The countdown starts at 15 and the loop runs 16 times, so the failure toast fires on the
        // last pass, about 15 seconds after start, unless NodeListBR cancels the job first. A
        // countdown from an earlier onStart is replaced, not left running beside this one.
        timeoutJob?.cancel()
        getNodeTimeOutNum = 15
        timeoutJob =
            launch {
                repeat(16) {
                    Log.d("GetNodeTimeOutNum==>" + getNodeTimeOutNum)
                    if (getNodeTimeOutNum == 0) {
                        hideLoading()
                        Log.d("stopTimer...")
                        RxToast.error("获取节点失败...请尝试切换其他地址")
                        timeoutJob?.cancel()
                    }
                    getNodeTimeOutNum--
                    delay(1000)
                }
            }
    }

    /**
     * Stops the loading dialog and the timeout before checking the payload. An empty payload ends
     * the wait with no toast and leaves the list as it is. A non-empty one saves nowSubUrl
     * globally and in MMKV, caches the JSON for the next launch and rebuilds nodes.
     */
    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                timeoutJob?.cancel()
                // The node JSON is read from serStore, not from the intent extras.
                val json = serStore.nodes
                if (TextUtils.isEmpty(json)) {
                    return
                }
                NewMainActivity.subUrl = nowSubUrl
                MMKV
                    .defaultMMKV()
                    .encode("PROFILE_SUB_URL", nowSubUrl)

                MMKV
                    .defaultMMKV()
                    .encode("NODE_All_ITEM_NAME_KEY", json)

                nodes = parseNodes(json)
                showNodes(nodes)
                swipeLayout.isRefreshing = false
            }
        }
    }

    /**
     * Picks the profile named by Conf.getClashConfName, or else the last one from queryAll; with
     * no profiles it does nothing. Without isDelete it activates the profile and waits 500 ms. If
     * the source is empty or already equals nowSubUrl it only calls update. Otherwise it patches
     * in nowSubUrl, commits with progress logging, and then calls update.
     */
    private fun updateProfile(isDelete: Boolean) {
        try {
            launch(Dispatchers.IO) {
                val profileBinder = NewMainActivity.profileBinder
                if (profileBinder == null) {
                    return@launch
                }
                var profile =
                    profileBinder.queryAll().find { candidate ->
                        candidate.name == Conf.getClashConfName(applicationContext)
                    }

                // 没有同名配置时取最后一个
                if (profile == null) {
                    profile = profileBinder.queryAll().lastOrNull()
                }
                if (profile == null) {
                    return@launch
                }
                this@ChangeNodeTzActivity.uuid = profile.uuid
                Log.d(
                    "ChangeNode22 uuid==>" + profile.uuid,
                )
                // With isDelete set, the profile is deleted and the cached node JSON dropped, so the list
                // is rebuilt from a fresh subscription via setSubscription rather than from stale cache.
                if (isDelete) {
                    Log.d("gogogogogo isDelete")
                    profileBinder.delete(profile.uuid)
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                    setSubscription(profileBinder, nowSubUrl)
                    Log.d("gogogogogo end")
                    return@launch
                }
                Log.d("gogogogogo update")
                profileBinder.setActive(profile)
                delay(500)
                // Patch配置
                if (TextUtils.isEmpty(profile.source) || profile.source == this@ChangeNodeTzActivity.nowSubUrl) {
                    Log.d("updateProfile go update")
                    profileBinder.update(profile.uuid)
                    Log.d("gogogogogo end")
                } else {
                    Log.d("updateProfile patch")
                    // The last argument is 30 * 60 * 1000L = 1,800,000 milliseconds, which is
                    // thirty minutes.
                    profileBinder.patch(profile.uuid, profile.name, this@ChangeNodeTzActivity.nowSubUrl, 30 * 60 * 1000L)
                    Log.d("updateProfile patch 1")
                    profileBinder.commit(profile.uuid) { updateStatus ->
                        logUpdateStatus(updateStatus)
                    }
                    Log.d("updateProfile patch 2")
                    Log.d("updateProfile go update")
                    profileBinder.update(profile.uuid)
                    Log.d("gogogogogo end")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs a running accelerator and no test in progress. On IO it health-checks the first proxy
     * group, waits one second, and queries that group sorted by uiStore.proxySort. It then copies
     * each proxy's delay into the node with the same name. For example, proxies [自动选择, B, A]
     * against nodes [自动选择, A, B, C] show [自动选择, B, A]. C is dropped, and 自动选择 keeps its own delay.
     */
    fun speedTest() {
        if (!NewAccFragment.clashRunning) {
            RxToast.info("请先开启加速后,再进行测试.")
            return
        }
        if (speedTesting) {
            RxToast.info("正在测速中.")
            return
        }
        speedTesting = true
        updateMoreBar("测速中")
        launch(Dispatchers.IO) {
            reloadLock.acquire()
            val proxyGroup: ProxyGroup? =
                try {
                    val clash = NewMainActivity.clashBinder
                    clash
                        ?.let {
                            val namesAll = clash.queryProxyGroupNames(false)
                            // Only the first proxy group is checked and queried; with none there
                            // is nothing to show.
                            if (namesAll.isNotEmpty()) {
                                clash.healthCheck(namesAll[0])
                            }
                            // Gives the health check a second to produce delays before the group
                            // is queried.
                            delay(1000)
                            if (namesAll.isEmpty()) null else clash.queryProxyGroup(
                                namesAll[0],
                                uiStore.proxySort,
                            )
                        }
                } finally {
                    reloadLock.release()
                }
            // Cleared whatever the query returned. With no clashBinder, proxyGroup is null and the
            // shown list stays as it was.
            speedTesting = false
            runOnUiThread {
                updateMoreBar("线路测速")
            }
            val measured = ArrayList<ClashNodebBean>()
            proxyGroup?.proxies?.let {
                for (node in it) {
                    Log.d("node==>$node")
                    if (!nodes.isNullOrEmpty()) {
                        for (nodeItem in nodes!!) {
                            if (nodeItem.name == node.name) {
                                if (node.name != "自动选择") {
                                    nodeItem.delay = node.delay
                                }
                                Log.d("nodeItem==>$nodeItem")
                                measured.add(nodeItem)
                                break
                            }
                        }
                    }
                }
            }

            // An empty match leaves the current list on screen instead of blanking it.
            if (measured.isNotEmpty()) {
                showNodes(measured)
            }
        }
    }

    /**
     * Returns result code 2, with the vpn flag placed on the activity's own intent.
     */
    override fun onBackPressed() {
        intent.putExtra("vpn_is_runing", vpnRunning)
        setResult(2, intent)
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_more -> {
                speedTest()
            }
        }
    }

    /**
     * The flag is read again on every resume from the intent that started the activity.
     */
    override fun onResume() {
        super.onResume()
        vpnRunning = intent.getBooleanExtra("vpn_is_runing", false)
    }

    /**
     * Each start triggers a fresh fetch. If the global subUrl is null, the previous nowSubUrl is
     * kept.
     */
    override fun onStart() {
        super.onStart()
        val sub = NewMainActivity.subUrl
        if (sub != null) {
            nowSubUrl = sub
        }
        doProfile()
    }

    /**
     * The dialog and the countdown start before the update, so an update that never broadcasts
     * still ends in the timeout toast.
     */
    fun doProfile() {
        showLoading("正在获取...", this)
        startTimeoutCountdown()
        updateProfile(false)
    }

    /**
     * If a profile with the configured name exists, it returns without changes. Otherwise it
     * creates a Url profile, waits 500 ms, reloads it by uuid, then activates, patches and commits
     * it with the given URL. updateProfile calls it right after deleting, so a new profile is made
     * unless another with that name remains.
     */
    suspend fun setSubscription(
        pm: IProfileManager,
        url: String?,
    ) {
        if (TextUtils.isEmpty(url)) {
            Log.d("setSub2 url isEmpty")
            return
        }
        Log.d("setSub2 2")

        Log.d("setSub2 3")
        var pro =
            pm.queryAll().find { candidate ->
                candidate.name == Conf.getClashConfName(applicationContext)
            }
        Log.d("setSub2 4")
        if (pro != null) {
            Log.d("setSub2 pro 已存在 ==>")
            Log.d("setSub2 setActive end")
            return
        }
        // 不存在 创建订阅文件
        val uuid = pm.create(Profile.Type.Url, Conf.getClashConfName(applicationContext))
        // 延时 500
        delay(500)
        pro = pm.queryByUUID(uuid)
        if (pro == null) {
            return
        }
        pm.setActive(pro)
        // url is known non-empty here from the check at the start of setSubscription.
        pm.patch(pro.uuid, pro.name, url!!, 30 * 60 * 1000L)
        pm.commit(pro.uuid) { updateStatus ->
            logFetchStatus(updateStatus)
        }
    }

    /**
     * Pairs with the registration in onCreate, so the receiver does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        nodeListReceiver?.let {
            unregisterReceiver(it)
        }
    }
}
