/*
 * Lets the user pick a proxy node and switch between PAC and global mode, then returns the choice
 * to the caller with result code 2. onCreate shows any node list cached in MMKV and registers a
 * receiver. Each onStart passes the subscription URL to NewMainActivity.setSubscription, shows a
 * loading dialog and starts a countdown. The countdown and the receiver share timeoutJob and
 * getNodeTimeOutNum. When the ACTION_NODE_LIST broadcast arrives, the receiver stops the
 * countdown, caches the node JSON and redraws the list. If no broadcast arrives in time, the
 * countdown either retries on another host or offers a full app restart.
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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jakewharton.processphoenix.ProcessPhoenix
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.entity.ProxyMode
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.NodeListAdapter

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * The static nodeList and NewMainActivity.subUrl outlive this screen, so the next instance and
 * other screens see what this one wrote. MMKV holds the chosen node name, the proxy mode, the
 * subscription URL and the raw node JSON across launches.
 */
class ChangeNodeActivity : BaseActivity() {

    private lateinit var pacButton: TextView
    private lateinit var globalButton: TextView
    private lateinit var backImage: AppCompatImageView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var viewModel: ChangeNodeVM

    private lateinit var nodeListRv: RecyclerView

    val remote = Resource<IRemoteService>()
    var vpnRunning = false
    private var nodeListReceiver: BroadcastReceiver? = null
    var nowSubUrl: String = ""
    /**
     * The countdown resets this to 10 when it starts, so the initial 5 is never counted down.
     */
    var getNodeTimeOutNum = 5
    private var testRunning = false
    /**
     * Cancelled by the node-list receiver and replaced by each new countdown, so at most one
     * countdown is referenced here.
     */
    private var timeoutJob: Job? = null
    val reloadLock = Semaphore(10)
    var nodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)
    private lateinit var profileUuid: UUID
    companion object {
        /**
         * Lives in the companion object, so it keeps the last parsed list after the activity is
         * destroyed.
         */
        var nodeList: MutableList<ClashNodebBean> = arrayListOf()
        private fun logCreateStatus(status: FetchStatus) {
            android.util.Log.d(Conf.TAG, "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
        }
        private fun logSubStatus(status: FetchStatus) {
            android.util.Log.d(Conf.TAG, "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
        }
    }
    override fun onStart() {
        super.onStart()

        // onStart runs on every return to the screen, so each return starts a new fetch. A null
        // subUrl keeps the URL already held in nowSubUrl.
        val sub = NewMainActivity.subUrl
        if (sub != null) {
            nowSubUrl = sub
        }
        doProfile(false)
    }

    private fun initNodeReceiver() {
        // Restores the saved mode first. applyProxyMode also broadcasts the mode, so the mode is
        // sent on every creation, not only on user clicks.
        val proxyMode = if (MMKV.defaultMMKV().decodeBool("global_model",false)) {
            ProxyMode.GLOBAL
        } else {
            ProxyMode.PAC
        }
        applyProxyMode(proxyMode)
        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        val receiver = NodeListBR()
        nodeListReceiver = receiver
        // The overload that takes a flag is used only from API 33 (TIRAMISU), the first level that
        // has the flag. RECEIVER_NOT_EXPORTED keeps other apps from delivering ACTION_NODE_LIST
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            android.util.Log.i("NODETA" ,"DAAAA::${intent?.action}")
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                // Loading is hidden and the countdown is cancelled before the empty check, so an
                // empty payload still stops the timeout but leaves the list as it was.
                hideLoading()
                timeoutJob?.cancel()
                val nodeJson = serStore.nodes
                if (TextUtils.isEmpty(nodeJson)) return
                android.util.Log.i("NODETA", "subUrl::${NewMainActivity.subUrl}")
                android.util.Log.i("NODETA", "json::${nodeJson}")

                // The URL is saved only once nodes have actually arrived, so a URL that never
                // produced a list is not persisted.
                NewMainActivity.subUrl = nowSubUrl
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", nodeJson)
                nodeList = parseNodeList(nodeJson)
                postNodes(nodeList)
                swipeLayout.isRefreshing = false
            }
        }
    }

    private fun setupSwipeRefresh() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // While testRunning is true, a pull is refused and the spinner is cleared at once.
                if (testRunning) {
                    RxToast.info("正在测速中.")
                    swipeLayout.isRefreshing = false
                    return
                }
                Log.d("onRefresh")
                // updateProfile only launches a coroutine and returns, so the spinner is cleared
                // almost at once. It does not wait for the refresh to finish.
                swipeLayout.isRefreshing = true
                updateProfile(false)
                Log.d("onRefresh end")
                swipeLayout.isRefreshing = false
            }
        })
    }

    private fun onPacButtonClick(view: View) {
        applyProxyMode(ProxyMode.PAC)
        MMKV.defaultMMKV().encode("global_model",false)
    }
    var isCreate = false
    private fun onGlobalClick(view: View) {
        MMKV.defaultMMKV().encode("global_model", true)
        applyProxyMode(ProxyMode.GLOBAL)
    }


    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onBackButtonClick(view: View) {
        onBackPressed()
    }
    private fun showNodesOnUi(list: MutableList<ClashNodebBean>?) {
        if (list != null) {
            nodeListAdapter.setNewInstance(list)
            // The selection is matched by node name. With duplicate names, the last match wins. If
            // no name matches, selectedPosition keeps whatever value it had before.
            val name = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
            for (i in list.withIndex()) {
                if (i.value.name == name) {
                    nodeListAdapter.selectedPosition = i.index
                }
            }
            nodeListAdapter.notifyDataSetChanged()
        }
    }

    private var cachedNodeNames: String? = ""
    private fun setupNodeList() {
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter
        nodeListAdapter.setOnItemClickListener { adapter, view, position ->
            onNodeItemClick(adapter, view, position)
        }
    }

    private fun onNodeItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val node = adapter.getItem(position) as ClashNodebBean
        Log.i("select_node : "+node.name)
        // The name is stored before the toggle below, so even a click that deselects the row saves
        // that node as the choice.
        MMKV.defaultMMKV().encode("node_select_name_key", node.name)
        MMKV.defaultMMKV().encode("node_select_Delay", node.delay)
        // The old row is redrawn first so its highlight clears. Clicking the already selected
        // position sets -1, meaning no selection.
        nodeListAdapter.notifyItemChanged(nodeListAdapter.selectedPosition)
        nodeListAdapter.selectedPosition = if (nodeListAdapter.selectedPosition == position) -1 else position
        nodeListAdapter.notifyItemChanged(position)
        android.util.Log.i("AAAAAAAAAAAAAA:", "profile.name:::${node.name}")
        // The result carries the node name and the VPN flag read in onResume. Code 2 is the same
        // code onBackPressed uses, so the caller tells the two apart by the select_node_name
        // extra.
        launch(Dispatchers.IO) {
            val intent = Intent()
            intent.putExtra("select_node_name", node.name)
            intent.putExtra("vpn_is_runing", vpnRunning)
            setResult(2, intent)
            this@ChangeNodeActivity.finish()
        }
    }

    fun initViews() {
        pacButton = findViewById(R.id.tvProA)
        globalButton = findViewById(R.id.tvProj)
        backImage = findViewById(R.id.aiBack)
        swipeLayout= findViewById(R.id.swipeLayout)
        nodeListRv = findViewById(R.id.rv_node_list)

        pacButton.setOnClickListener { onPacButtonClick(it) }
        globalButton.setOnClickListener { onGlobalClick(it) }
        backImage.setOnClickListener { onBackClick(it) }
        setupSwipeRefresh()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackButtonClick(it) }
        setupNodeList()
        // Despite its name, this key holds the raw node JSON written by the receiver, not a list
        // of names.
        cachedNodeNames = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "")
        if (!TextUtils.isEmpty(cachedNodeNames)) {
            nodeList = parseNodeList(cachedNodeNames)
            postNodes(nodeList)
        }
    }
    /**
     * Expects a JSON array whose elements are strings, each holding one node object as JSON. For
     * example, an array of two such strings yields three beans, because a synthetic
     * automatic-selection entry always comes first. Empty or null input returns an empty list
     * without that entry.
     */
    fun parseNodeList(json: String?): MutableList<ClashNodebBean> {
        val nodes = arrayListOf<ClashNodebBean>()
        if (TextUtils.isEmpty(json)) return nodes
        val gson = Gson()
        val root = JsonParser.parseString(json).asJsonArray
        nodes.add(ClashNodebBean("自动选择","","",1,"","",0,true))
        root.forEach {
            val bean = gson.fromJson(it.asString, ClashNodebBean::class.java)
            // The displayed delay is not measured. Each bean gets a random value from
            // Utils.generateRandomTwoDigitNumber(10, 60).
            bean.delay = Utils.generateRandomTwoDigitNumber(10, 60)
            nodes.add(bean)
        }
        return nodes
    }

    fun loadCurrentHost() {
        // A missing key yields the empty default, and replaceSubUrlHost ignores empty input, so
        // nowSubUrl is left unchanged.
        val currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
        Log.d("tryButton currentHost==>$currentHost")
        if (currentHost != null) {
            replaceSubUrlHost(nowSubUrl, currentHost)
        }
    }
    fun replaceSubUrlHost(originalUrl: String?, newUrl: String?) {
        if (originalUrl.isNullOrEmpty() || newUrl.isNullOrEmpty()) return

        // 使用正则表达式替换从 https:// 到第一个 / 之前的部分
        val regex = Regex("https://[^/]+/")
        nowSubUrl = regex.replace(originalUrl, "$newUrl/")
        NewMainActivity.subUrl = nowSubUrl
        MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
    }


    /**
     * Reads pacButton and globalButton, so it must run after initViews. onCreate keeps that order,
     * and calling it earlier would throw on the uninitialized lateinit views.
     */
    fun applyProxyMode(proxyMode: ProxyMode) {
        when (proxyMode) {
            ProxyMode.PAC -> {
                NewAccFragment.isGlo = false
                pacButton.setBackgroundResource(R.drawable.oc_proxy_choose_bg)
                globalButton.setBackgroundResource(0)
                pacButton.setTextColor(Color.parseColor("#FFFFFF"))
                globalButton.setTextColor(Color.parseColor("#000000"))
                sendMode(false)
            }
            ProxyMode.GLOBAL -> {
                NewAccFragment.isGlo = true
                pacButton.setBackgroundResource(0)
                pacButton.setTextColor(Color.parseColor("#000000"))
                globalButton.setTextColor(Color.parseColor("#FFFFFF"))
                globalButton.setBackgroundResource(R.drawable.oc_proxy_choose_bg)
                sendMode(true)
            }
        }
    }
    fun sendMode(type: Boolean) {
        val intent = Intent(Intents.ACTION_GLOBAL_MODE)
        intent.putExtra("mode", type)
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(intent.setPackage(packageName))
    }

    fun postNodes(nodes: MutableList<ClashNodebBean>?) {
        // Posting to the UI thread lets the IO coroutines and the receiver both call this.
        runOnUiThread {
            showNodesOnUi(nodes)
        }
    }

    // Waits for the node list; on timeout either switches server or offers a restart.
    fun startTimeoutCountdown() {
        // A countdown from an earlier onStart is replaced, not left running beside this one.
        timeoutJob?.cancel()
        getNodeTimeOutNum = 10
        // Ticks once a second for up to 16 iterations. Starting from 10, the counter reaches 0 on
        // the eleventh tick, about ten seconds in. Later ticks see -1 through -5, so the timeout
        // branch runs at most once per countdown.
        timeoutJob = launch {
            val numberList = (0..15).toList()
            numberList.forEach {
                Log.d("GetNodeTimeOutNum==>$getNodeTimeOutNum")
                if (getNodeTimeOutNum == 0) {
                    hideLoading()
                    // On success, cancelling this job takes effect at its next delay. doProfile
                    // has already stored a new countdown in timeoutJob by then, and this loop's
                    // decrement below still runs on the shared counter.
                    if (switchServer()) {
                        timeoutJob?.cancel()
                        // Clearing the cached node JSON keeps a stale list from being shown after
                        // the host change.
                        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                        loadCurrentHost()
                        doProfile(false)
                    } else {
                        val dialog = MaterialDialog(this@ChangeNodeActivity)
                        dialog.cornerRadius(res = R.dimen.dp_30)
                        dialog.customView(R.layout.lunxunback_view_layout, scrollable = false, noVerticalPadding = true, horizontalPadding = false)
                        dialog.getCustomView().findViewById<TextView>(R.id.tvClose).setOnClickListener { dialog.dismiss() }
                        dialog.getCustomView().findViewById<TextView>(R.id.tvRenewal).setOnClickListener {
                            // Clears that MMKV flag before the process is restarted through
                            // ProcessPhoenix.
                            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                            ProcessPhoenix.triggerRebirth(this@ChangeNodeActivity)
                        }
                        dialog.show()
                    }
                }
                getNodeTimeOutNum--
                delay(1000)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Reads the flag from the intent that started this activity. onBackPressed writes it back
        // into the same intent as the result.
        vpnRunning = intent.getBooleanExtra("vpn_is_runing",false)
    }
    fun updateProfile(isDelete: Boolean) {
        try {
            launch(Dispatchers.IO) {
                // Returns silently when NewMainActivity has no profile binder.
                val pm = NewMainActivity.profileBinder ?: return@launch
                val profiles = pm.queryAll()
                Log.d("queryAll().size ==>${profiles.size}")
                var found: Profile? = null
                pm.queryAll().forEach {
                    val confName = Conf.getClashConfName(applicationContext)
                    Log.d(" it_pf.name ==>${it.name}, confName==>$confName")
                    // Prefers the profile whose name equals the Clash config name. Without one,
                    // the loop below leaves found on the last profile queryAll returns. With no
                    // profiles at all, the coroutine ends.
                    if (confName == it.name) {
                        found = it
                    }
                }
                if (found == null) {
                    pm.queryAll().forEach {
                        found = it
                    }
                }
                val pro = found ?: return@launch
                profileUuid = pro.uuid
                Log.d("ChangeNode22 uuid==>${profileUuid}")
                if (isDelete) {
                    Log.d("gogogogogo isDelete")
                    pm.delete(pro.uuid)
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                    Log.d("gogogogogo end")
                } else {
                    Log.d("gogogogogo update")
                    pm.setActive(pro)
                    Log.d("updateProfile pro.source==>${pro.source}, url==>$nowSubUrl")
                    // The profile's source is repointed only when it is empty or differs from
                    // nowSubUrl. The patch interval is 30 * 60 * 1000 = 1,800,000 ms, or 30
                    // minutes. The update call below runs in every non-delete case.
                    val diffSource = pro.source != nowSubUrl
                    if (!TextUtils.isEmpty(pro.source)) {
                        if (!diffSource) {
                            // Pass
                        } else {
                            Log.d("updateProfile patch")
                            pm.patch(pro.uuid, pro.name, nowSubUrl, 30 * 60 * 1000L)
                            Log.d("updateProfile patch 1")
                            pm.commit(pro.uuid) { status ->
                                Log.d("updateProfile updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
                            }
                            Log.d("updateProfile patch 2")
                        }
                    } else {
                        pm.patch(pro.uuid, pro.name, nowSubUrl, 30 * 60 * 1000L)
                        Log.d("updateProfile patch new 1")
                        pm.commit(pro.uuid) { status ->
                            Log.d("updateProfile new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
                        }
                    }
                    Log.d("updateProfile go update")
                    pm.update(pro.uuid)
                    Log.d("gogogogogo end")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    suspend fun createMyProfile(pm: IProfileManager, url: String) {
        // Creates a URL profile named after the Clash config. It waits 500 ms before reading the
        // profile back by UUID, and if the read returns null it stops without activating anything.
        val uuid = pm.create(Profile.Type.Url, Conf.getClashConfName(applicationContext))
        kotlinx.coroutines.delay(500)
        val pro = pm.queryByUUID(uuid) ?: return
        Log.d("createMyProfile url==>$url")
        pm.setActive(pro)
        pm.patch(pro.uuid, pro.name, url, 30 * 60 * 1000L)
        pm.commit(pro.uuid) { status ->
            logCreateStatus(status)
        }
    }
    fun doProfile(isDelete: Boolean) {
        Log.d("doProfile....")
        // Loading is hidden by the node-list receiver or by the countdown reaching zero.
        showLoading("获取节点中,请耐心等待", this)
        startTimeoutCountdown()
        launch(Dispatchers.IO) {
            // The work is handed to the NewMainActivity version of setSubscription with the current URL.
            // The countdown started above covers the wait for the node broadcast.
            NewMainActivity.setSubscription(nowSubUrl)

        }
    }
    suspend fun setSubscription(pm: IProfileManager, url: String?) {
        if (TextUtils.isEmpty(url)) {
            Log.d("setSub2 url isEmpty")
            return
        }
        Log.d("setSub2 3")
        // An existing profile with the config name ends this early, so a profile already present
        // is neither reactivated nor repointed to the new URL.
        val existing = pm.queryAll().find {
            it.name == Conf.getClashConfName(applicationContext)
        }
        Log.d("setSub2 4")
        if (existing != null) {
            Log.d("setSub2 pro 已存在 ==>")
            Log.d("setSub2 setActive end")
            return
        }
        val uuid = pm.create(Profile.Type.Url, Conf.getClashConfName(applicationContext))
        delay(500)
        val pro = pm.queryByUUID(uuid) ?: return
        pm.setActive(pro)
        // The not-null assertion holds because of the isEmpty check at the top.
        pm.patch(pro.uuid, pro.name, url!!, 30 * 60 * 1000L)
        pm.commit(pro.uuid) { status ->
            logSubStatus(status)
        }
    }
    override fun onBackPressed() {
        // Returns the VPN flag with result code 2 but without select_node_name, so the caller can
        // tell a back press from a node choice.
        intent.putExtra("vpn_is_runing",vpnRunning)
        setResult(2,intent)
        super.onBackPressed()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        viewModel = ViewModelProvider(this)[ChangeNodeVM::class.java]
        // initViews must run before initNodeReceiver because the latter calls applyProxyMode on
        // the views.
        initViews()
        initNodeReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only if initNodeReceiver got as far as creating and storing
        // it.
        val receiver = nodeListReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }
}
