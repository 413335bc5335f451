/*
 * Shows the proxy names of a subscription and returns the user's pick to the caller. Startup
 * registers NodeListBR, then doProfile shows a loader, starts a timeout coroutine and hands
 * nowSubUrl to NewMainActivity.setSubscription on the IO dispatcher. When the node-list broadcast
 * arrives, the receiver cancels the timeout, caches the JSON in MMKV, parses it and fills the
 * adapter. If nothing arrives in about ten seconds, the timeout either retries with a host from
 * MMKV or offers a restart dialog. A pull-to-refresh goes through updateProfile, which points the
 * matching profile at nowSubUrl.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.jakewharton.processphoenix.ProcessPhoenix
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.NodeGroupItem
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.view.adapter.NodeGroupAdapter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NodeGroupActivity : BaseActivity() {
    private lateinit var nodeListRv: RecyclerView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var backButton: AppCompatImageView
    private lateinit var viewModel: ChangeNodeVM

    private var nodeReceiver: BroadcastReceiver? = null
    /**
     * Set by updateProfile from the chosen profile.
     */
    private var profileUuid: UUID? = null
    private var timeoutJob: Job? = null
    /**
     * Read from the launching intent on each resume and sent back with the chosen node.
     */
    var isRunning = false
    /**
     * Replaced, not just cleared, by each broadcast with a freshly parsed list.
     */
    private var nodes = mutableListOf<NodeGroupItem>()
    /**
     * Filled in initReceiver from the cached node JSON.
     */
    private var cachedNodeNames = ""
    var nodeListAdapter: NodeGroupAdapter = NodeGroupAdapter()
    val remote = Resource<IRemoteService>()

    // 添加获取节点超时时间
    var getNodeTimeOutNum = 5
    /**
     * Subscription URL for fetching and patching. It starts from NewMainActivity.subUrl and can be
     * rewritten by updateSubUrlHost.
     */
    var nowSubUrl = ""

    companion object {
        /**
         * Number of one-second ticks the timeout coroutine runs. The trigger fires once
         * getNodeTimeOutNum reaches zero, which is on the eleventh tick.
         */
        private const val TIMEOUT_SECONDS = 16
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_node_group)

        viewModel = ViewModelProvider(this)[ChangeNodeVM::class.java]

        initViews()

        initReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because nodeReceiver stays null if the activity ends before initReceiver runs.
        nodeReceiver?.let { unregisterReceiver(it) }
    }

    override fun onResume() {
        super.onResume()
        isRunning = intent.getBooleanExtra("vpn_is_runing", false)
    }

    inner class NodeListBR : BroadcastReceiver() {
        @SuppressLint("NotifyDataSetChanged")
        override fun onReceive(c: Context?, intent: Intent?) {
            // Hiding the loader and cancelling the timeout come before the empty check. An empty
            // payload still stops the timer but leaves the list as it was.
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                timeoutJob?.cancel()
                val jsonStr = serStore.nodes
                if (TextUtils.isEmpty(jsonStr)) return
                Log.d("AAAAAAAAAAAAAAAAAAAA$jsonStr")

                // Saves the URL that produced this list together with the list, so both describe
                // the same fetch.
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", jsonStr)
                nodes.clear()
                nodes = parseNodes(jsonStr)

                showNodes(nodes)
                swipeLayout.isRefreshing = false
            }
        }
    }

    private fun initReceiver() {
        IntentFilter().apply {
            // All of these steps run inside the filter's apply block.
            nowSubUrl = NewMainActivity.subUrl ?: ""

            cachedNodeNames =
                MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "") ?: ""

            addAction(Intents.ACTION_NODE_LIST)

            nodeReceiver = NodeListBR()
            // From API 33 the receiver is registered as not exported, so only this app's
            // broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(nodeReceiver, this, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(nodeReceiver, this)
            }

            // Runs only after registration, so the node-list broadcast cannot arrive before a
            // receiver is listening.
            doProfile()
        }
    }

    private fun initViews() {
        backButton = findViewById(R.id.aiBack)
        swipeLayout = findViewById(R.id.swipeLayout)
        nodeListRv = findViewById(R.id.rv_node_list)

        backButton.setOnClickListener {
            onBackPressed()
        }

        swipeLayout.apply {
            setColorSchemeColors(Color.rgb(47, 223, 189))
            setOnRefreshListener {
                // updateProfile only launches a coroutine and returns at once, so the spinner is
                // cleared straight away rather than when the fetch ends.
                this.isRefreshing = true
                updateProfile(false)
                this.isRefreshing = false
            }
        }

        nodeListRv.apply {
            layoutManager = LinearLayoutManager(this@NodeGroupActivity)
            adapter = nodeListAdapter
        }
        nodeListAdapter.setListener(object : NodeGroupAdapter.ItemClickListener {
            override fun onItemClick(nodeStr: String, position: Int) {

                // The chosen name is saved so that showNodes can highlight it the next time the
                // list opens.
                MMKV.defaultMMKV().encode("node_select_name_key", nodeStr)

                val result = Intent()
                result.putExtra("select_node_name", nodeStr)
                result.putExtra("vpn_is_runing", isRunning)
                setResult(NewAccFragment.CHECK_NODE_RESULT_CODE, result)
                finish()
            }
        })

    }

    private fun loadCurrentHost() {
        val host = MMKV.defaultMMKV().decodeString("current_host", "")
        // An empty host leaves the URL unchanged because updateSubUrlHost checks both inputs.
        host?.let { updateSubUrlHost(nowSubUrl, it) }
    }

    private fun updateSubUrlHost(originalUrl: String, newDomain: String) {

        if (originalUrl.isNotEmpty() && newDomain.isNotEmpty()) {
            val newUrl = originalUrl.replace(
                "https://[^/]+/".toRegex(),
                "$newDomain/"
            )

            nowSubUrl = newUrl
            NewMainActivity.subUrl = newUrl
            MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showNodes(nodes: List<NodeGroupItem>?) {
        // Posted to the UI thread because the receiver and coroutines may call this method.
        runOnUiThread {
            if (!nodes.isNullOrEmpty()) {
                // Only the first group's proxies are listed. An empty or null list leaves the
                // adapter unchanged.
                var nodeNames = nodes[0].proxies
                nodeListAdapter.setData(nodeNames, this)
                val selectedNodeName =
                    MMKV.defaultMMKV().decodeString("node_select_name_key", "")
                // If a name occurs more than once, the last matching index becomes the selection.
                nodeNames.forEachIndexed { index, s ->
                    if (s == selectedNodeName) {
                        nodeListAdapter.selectedPosition = index
                    }
                }
                nodeListAdapter.notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private fun startTimeoutCheck() {
        // Resets the countdown, so the field's starting value matters only before the first check.
        getNodeTimeOutNum = 10
        timeoutJob = launch {
            repeat(TIMEOUT_SECONDS) {
                Log.d("GetNodeTimeOutNum==>${getNodeTimeOutNum}")
                if (getNodeTimeOutNum == 0) {
                    hideLoading()
                    // The outcome of switchServer decides between retrying with another host and
                    // showing the restart dialog.
                    val switchHost = switchServer()
                    if (switchHost) {
                        // This cancels the running coroutine itself, so the next delay ends this
                        // loop. doProfile then stores a new job in timeoutJob.
                        timeoutJob?.cancel()
                        // Drops the cached node list before the retry fetches again.
                        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                        loadCurrentHost()
                        doProfile()
                    } else {
                        val dialog = MaterialDialog(this@NodeGroupActivity)
                        dialog
                            .cornerRadius(res = R.dimen.dp_30)
                            .customView(
                                R.layout.lunxunback_view_layout,
                                scrollable = false,
                                noVerticalPadding = true,
                                horizontalPadding = false
                            )
                        val tvClose =
                            dialog.getCustomView().findViewById<TextView>(R.id.tvClose)
                        val tvRenewal =
                            dialog.getCustomView().findViewById<TextView>(R.id.tvRenewal)
                        tvClose.setOnClickListener {
                            dialog.dismiss()
                        }
                        tvRenewal.setOnClickListener {
                            // Clears this flag before ProcessPhoenix restarts the whole app
                            // process.
                            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                            ProcessPhoenix.triggerRebirth(this@NodeGroupActivity)
                        }
                        dialog.show()
                    }
                }
                // Once the counter goes below zero it never equals zero again, so the trigger
                // fires at most once per run.
                getNodeTimeOutNum--
                delay(1000L)
            }
        }
    }

    private fun updateProfile(clearCache: Boolean) {
        // The try block covers only starting the coroutine; exceptions thrown inside the coroutine
        // are not caught here.
        try {
            launch(Dispatchers.IO) {
                val profileBinder = NewMainActivity.profileBinder ?: return@launch
                Log.d("queryAll().size ==>" + profileBinder.queryAll().size)
                var profile: Profile? = null
                // Picks the last profile whose name equals Conf.getClashConfName.
                profileBinder.queryAll().forEach {
                    val confName = Conf.getClashConfName(applicationContext)
                    Log.d(" it_pf.name ==>" + it.name + ", confName==>" + confName)
                    if (confName == it.name) {
                        profile = it
                    }
                }
                // If no name matches, falls back to the last profile returned by queryAll.
                if (profile == null) {
                    profileBinder.queryAll().forEach {
                        profile = it
                    }
                }
                if (profile == null) return@launch
                profileUuid = profile!!.uuid
                // With clearCache set, only the cached node JSON is removed and the profile is
                // left as it was.
                if (clearCache) {
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                } else {
                    profileBinder.setActive(profile!!)
                    // An empty source and a source that differs from nowSubUrl are both handled by
                    // patching nowSubUrl into the profile and committing. The last argument is 30
                    // * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
                    if (TextUtils.isEmpty(profile!!.source)) {
                        profileBinder.patch(
                            profile!!.uuid,
                            profile!!.name,
                            nowSubUrl,
                            30 * 60 * 1000L
                        )
                        profileBinder.commit(
                            profile!!.uuid,
                            IFetchObserver { status ->
                                Log.d(
                                    "updateProfile new updateStatus: " +
                                            Gson().toJson(status.args) + ", pro==>" + status.progress
                                )
                            })
                    } else if (profile?.source != nowSubUrl) {
                        profileBinder.patch(
                            profile!!.uuid,
                            profile!!.name,
                            nowSubUrl,
                            30 * 60 * 1000L
                        )
                        profileBinder.commit(
                            profile!!.uuid,
                            IFetchObserver { status ->
                                Log.d(
                                    "updateProfile updateStatus: " +
                                            Gson().toJson(status.args) + ", pro==>" + status.progress
                                )
                            })
                    }
                    // Called whether or not the profile was patched.
                    profileBinder.update(profile!!.uuid)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun doProfile() {
        // The loader is shown and the timeout started before the request goes out. Either the
        // broadcast or the timeout then hides the loader.
        showLoading("获取节点中,请耐心等待", this@NodeGroupActivity)
        startTimeoutCheck()
        launch(Dispatchers.IO) {
            NewMainActivity.setSubscription(nowSubUrl)
        }
    }

    private fun parseNodes(str: String?): MutableList<NodeGroupItem> {
        val nodelist = mutableListOf<NodeGroupItem>()
        if (TextUtils.isEmpty(str)) return nodelist
        val gson = Gson()
        // Expects a JSON array whose elements are strings, each holding one NodeGroupItem encoded
        // as JSON. An empty or null input returns an empty list.
        val jsonArray: JsonArray = JsonParser.parseString(str).asJsonArray
        jsonArray.forEach {
            val node = gson.fromJson(it.asString, NodeGroupItem::class.java)
            nodelist.add(node!!)
        }
        return nodelist
    }

}
