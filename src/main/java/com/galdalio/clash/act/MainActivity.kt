/*
 * A test-style activity for a Clash proxy service, driven by a ClashManager and a ProfileManager
 * that onCreate builds and wraps into remote IClashManager and IProfileManager handles. Each
 * button handler launches a coroutine, mostly on Dispatchers.IO, which calls those handles and
 * logs the results as JSON through Gson. Handlers do nothing while a handle is null, so onCreate
 * must assign the handles before any button can fire. The start button first makes sure a profile
 * is active, then starts or stops the service. Starting may need a system consent screen, which
 * startActivityForResult turns into a suspending call.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.wrap
import com.google.gson.Gson
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.pelvarel.vpn.common.log.Log as ClashLog

class MainActivity : BaseActivity() {

    /**
     * Filled in onCreate from Utils.getUniqueID(this).
     */
    private var uniqueId: String? = null

    enum class Request {
        ToggleStatus, OpenProxy, OpenProfiles, OpenProviders, OpenLogs, OpenSettings, OpenHelp, OpenAbout
    }

    enum class Event {
        ServiceRecreated, ActivityStart, ActivityStop, ClashStop, ClashStart, ProfileLoaded, ProfileChanged, ProfileUpdateCompleted, ProfileUpdateFailed
    }

    /**
     * Logs the node-list string extra only when the action equals Intents.ACTION_NODE_LIST; a null
     * intent gives a null action, so nothing is logged.
     */
    class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (Intents.ACTION_NODE_LIST == action) {
                val stringExtra = intent?.getStringExtra(Intents.EXTRA_NODE_LIST)
                    Log.d(Conf.TAG, "onReceive: $stringExtra")
            }
        }


    }

    private val tag = "GG"

    /**
     * Read fresh from Remote.broadcasts on every access, so onStartClick always decides between
     * stopping and starting from the latest broadcast state.
     */
    val clashRunning: Boolean
        get() {
            return Remote.broadcasts.clashRunning
        }

    /**
     * Created in onCreate; createByUrl calls this ProfileManager directly rather than its remote
     * wrapper.
     */
    var clash: ClashManager? = null

    var profile: ProfileManager? = null

    /**
     * Null until onCreate wraps the managers; handlers reach them through ?.let, so a null handle
     * silently skips the work.
     */
    private var remoteClash: IClashManager? = null

    private var remoteProfile: IProfileManager? = null

    val reloadLock = Semaphore(10)

    /**
     * Gives each startActivityForResult call its own registry key: the first call uses "0", the
     * next "1", and so on, so two pending requests never register under the same key.
     */
    private val requestCounter: AtomicInteger = AtomicInteger(0)

    fun onCreateUrlClick(view: View) {
        launch(Dispatchers.IO) {
            createByUrl()
        }
    }

    /**
     * Called by the IFetchObserver passed to commit in createByUrl; it only logs the reported
     * progress.
     */
    fun onFetchStatus(it: FetchStatus) {
        Log.d(tag, "createByUrl: ${it.progress}")
    }

    fun onQueryNodeClick(view: View) {
        queryProxy()
    }


    /**
     * When no profile is active, activates the first profile whose name equals
     * Conf.getClashConfName and passes its uuid to NewMainActivity.setNewUuid. If no name matches,
     * nothing is activated but the toggle still runs. After any activation attempt it waits 500 ms
     * before toggling.
     */
    fun onStartClick(view: View) {
        launch {
            val pro = remoteProfile
            if (pro != null && pro.queryActive() == null) {
                ClashLog.d("startClash: 未选择")
                pro.queryAll().firstOrNull { it.name == Conf.getClashConfName(applicationContext) }?.let {
                    ClashLog.d("new setactive name ${it.name}")
                    pro.setActive(it)
                    NewMainActivity.setNewUuid(it.uuid.toString())
                }

                delay(500)
            }

            if (clashRunning) {
                stopClashService(this@MainActivity)
            } else {
                startClashService()
            }
        }

    }


    fun onUpdateClick(view: View) {
        launch(Dispatchers.IO) {
        }
    }


    /**
     * Logs the tunnel state and providers, then does a read-modify-write of the session override:
     * only mode changes to Rule, and every other field is written back with its queried value.
     */
    fun onSetModeAutoClick(view: View) {
        launch(Dispatchers.IO) {

            remoteClash?.let { im ->

            val state = im.queryTunnelState()
            val provider = im.queryProviders()

            val providerJson = Gson().toJson(provider)

            ClashLog.d("state==>$state, providers==>{$providerJson}")
            val override = im.queryOverride(Clash.OverrideSlot.Session)



            override.mode = TunnelState.Mode.Rule


            im.patchOverride(Clash.OverrideSlot.Session, override)
        }

        }
    }

    /**
     * Sets the session override mode to Global the same way. After 500 ms it points the selector
     * of the "GLOBAL" group at the proxy named by the literal string.
     */
    fun onSetModeGlobalClick(view: View) {
        launch(Dispatchers.IO) {
            remoteClash?.let { im ->
                val override = im.queryOverride(Clash.OverrideSlot.Session)

                override.mode = TunnelState.Mode.Global


                im.patchOverride(Clash.OverrideSlot.Session, override)

                delay(500)



                im.patchSelector("GLOBAL", "日本|中转")
            }
        }
    }


    /**
     * Logs state and providers, then the proxies of the first proxy group, ordered by
     * uiStore.proxySort; when there are no group names, the proxy listing is skipped.
     */
    fun onQueryModeClick(view: View) {
        launch(Dispatchers.IO) {

            remoteClash?.let { im ->

                val state = im.queryTunnelState()
                val provider = im.queryProviders()

                val providerJson = Gson().toJson(provider)

                ClashLog.d("query_mode 333 state==>$state, providers==>{$providerJson}")


                val names = im.queryProxyGroupNames(false)

                if (names.isNotEmpty()) {
                    val list = im.queryProxyGroup(names[0], uiStore.proxySort)?.proxies


                    list?.let {

                        val listJson = Gson().toJson(it)

                        ClashLog.d("list==>$listJson")
                    }
                }
            }
        }
    }

    /**
     * Runs once from onCreate. It logs the active profile's name, then the tunnel state and
     * providers; each block runs only if its handle is non-null.
     */
    private fun fetch() {
        Log.d(tag, "fetch: 1")
        launch(Dispatchers.IO) {
            Log.d(tag, "fetch: 2")
            remoteProfile?.let { pro ->
                val actList = pro.queryAll()
                val act = pro.queryActive()
                val actname = act?.name
                ClashLog.d("actname==>$actname")
            }

            remoteClash?.let { im ->

                val state = im.queryTunnelState()
                val provider = im.queryProviders()

                ClashLog.d("state==>$state, providers==>{$provider}")

            }
        }
    }

    fun queryProxy() {
        Log.d(tag, "queryProxy 333: ")
        launch(Dispatchers.IO) {
            remoteClash?.let { im ->
                val names = im.queryProxyGroupNames(false)

                Log.d(tag, "queryProxy: names==>${Gson().toJson(names)}")


                // Providers are queried and logged only when at least one proxy group name came
                // back.
                if (!names.isNullOrEmpty()) {
                    val airportList = im.queryProviders()
                    Log.d(tag, "queryProviders2: ${Gson().toJson(airportList)}")
                }
            }

        }

    }


    /**
     * Creates a Url-type profile named by Conf.getClashConfName, waits one second, and reads it
     * back by uuid. It then makes the profile active, sets its URL and starts the fetch. It
     * returns early if profile is null, create returns no uuid, or the lookup finds nothing.
     */
    suspend fun createByUrl() {
        val im = profile ?: run {
            Log.d(tag, "createByUrl: end")
            return
        }

        val type = Profile.Type.Url
        val name = Conf.getClashConfName(applicationContext)


        val uuid = im.create(type, name)




        Log.d(tag, "createByUrl: uuid==>$uuid")

        delay(1000)


        val info: Profile? = run {
            if (uuid == null) return@run null;
            Log.d(tag, "createByUrl: release==>$uuid")
            im.queryByUUID(uuid)
        }

        if (info == null) {
            Log.d(tag, "createByUrl: end")
            return
        }
        Log.d(tag, "createByUrl: original==>")

        im.setActive(info)
        val url =
            "https://subscribe.example/path/api/v1/client/subscribe?token=YOUR_SUBSCRIBE_TOKEN"


        // Keeps the profile's existing name and interval and replaces only its source URL.
        im.patch(info.uuid, info.name, url, info.interval)




// Listen the process of updating profile
        val observer = IFetchObserver {

            onFetchStatus(it)
        }
        // Starts the fetch; progress reports reach onFetchStatus through the observer.
        im.commit(info.uuid, observer)

        Log.d(tag, "createByUrl: end")
    }

    /**
     * The utility's Intent result, when non-null, is launched for a result. Only RESULT_OK leads
     * to a second start attempt; a null result ends the method, and exceptions are printed and
     * swallowed.
     */
    private suspend fun startClashService() {
        val prepare = startClashService(this) ?: return

        try {
            val result =
                startActivityForResult(ActivityResultContracts.StartActivityForResult(), prepare)

            if (result.resultCode == Activity.RESULT_OK) startClashService(this)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    /**
     * The managers are created and wrapped before the click listeners and fetch(), so the remote
     * handles are already set when any of them runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_act)
        uniqueId = Utils.getUniqueID(this)
        clash = ClashManager(this)
        profile = ProfileManager(this)

        remoteClash = clash?.wrap()
        remoteProfile = profile?.wrap()
        findViewById<Button>(R.id.create_url).setOnClickListener {
            onCreateUrlClick(it)
        }

        findViewById<Button>(R.id.query_node).setOnClickListener {
            onQueryNodeClick(it)
        }

        findViewById<Button>(R.id.start_v).setOnClickListener {
            onStartClick(it)
        }

        findViewById<Button>(R.id.update_but).setOnClickListener {
            onUpdateClick(it)
        }

        fetch()

        // On Android 14 and later, for apps targeting that level, registerReceiver requires an
        // explicit export flag; RECEIVER_EXPORTED lets broadcasts from other apps reach
        // NodeListBR.
        var filter = IntentFilter(Intents.ACTION_NODE_LIST)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(NodeListBR(), filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(NodeListBR(), filter)
            }
        } else {

            registerReceiver(NodeListBR(), filter)
        }

        findViewById<Button>(R.id.setmode_auto).setOnClickListener {
            onSetModeAutoClick(it)
        }

        findViewById<Button>(R.id.setmode_globa).setOnClickListener {
            onSetModeGlobalClick(it)
        }

        findViewById<Button>(R.id.query_mode).setOnClickListener {
            onQueryModeClick(it)
        }
    }


    /**
     * Switches to the main thread, takes a fresh key from requestCounter and registers the
     * contract with activityResultRegistry under the lifecycle from ActivityResultLifecycle.use.
     * The coroutine suspends until the registry callback resumes it with the result. start() runs
     * after registration and before launch, so the lifecycle is started before the request goes
     * out.
     */
    suspend fun <I, O> startActivityForResult(
        contract: ActivityResultContract<I, O>, input: I
    ): O {
        return withContext(Dispatchers.Main) {
            val key = requestCounter.getAndIncrement().toString()

            ActivityResultLifecycle().use { lifecycle, start ->
                suspendCoroutine<O> { continuation ->
                    val launcher = activityResultRegistry.register(key, lifecycle, contract) {
                        continuation.resume(it)
                    }
                    start()

                    launcher.launch(input)
                }
            }
        }
    }


}
