package com.galdalio.clash.act

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.galdalio.clash.view.adapter.NodeTzListAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The screens of other versions that joined the build and stand on the main screen's
 * VPN binders: the older node pickers and the VPN-core test screen.
 */
@RunWith(RobolectricTestRunner::class)
class OtherVersionCoreScreensTest {

    /** The older pickers list the published lines after "自动选择" and hand back the one picked. */
    @Test
    fun olderNodePickersListAndReturnTheChoice() {
        val app = RuntimeEnvironment.getApplication()
        MMKV.defaultMMKV().encode("global_model", false)
        // The cache is a JSON array of strings, each string an encoded node object.
        MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", """["{\"name\":\"HK 01\",\"type\":\"ss\"}"]""")
        val act = Robolectric.buildActivity(ChangeNodeActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.rv_node_list)
        val adapter = list.adapter as NodeListAdapter
        // The lines of the last session show before the fetch answers.
        assertEquals(listOf("自动选择", "HK 01"), adapter.data.map { it.name })
        ServiceStore(app).nodes = """["{\"name\":\"HK 01\",\"type\":\"ss\"}","{\"name\":\"JP 02\",\"type\":\"ss\"}"]"""
        // The broadcast is limited to the app's own package.
        app.sendBroadcast(Intent(Intents.ACTION_NODE_LIST).setPackage(app.packageName))
        // Three rows: the leading "自动选择" entry plus the two published nodes.
        awaitTrue { adapter.data.size == 3 }
        assertEquals(listOf("自动选择", "HK 01", "JP 02"), adapter.data.map { it.name })

        // tvProj stores global mode both in MMKV and in the static isGlo.
        act.findViewById<View>(R.id.tvProj).performClick()
        assertTrue(MMKV.defaultMMKV().decodeBool("global_model", false))
        assertTrue(NewAccFragment.isGlo)

        // Position 2 is "JP 02", because position 0 is the "自动选择" entry.
        await { list.findViewHolderForAdapterPosition(2) }.itemView.performClick()
        awaitTrue { act.isFinishing }
        assertEquals("JP 02", MMKV.defaultMMKV().decodeString("node_select_name_key"))
        // This picker returns code 2, where NodeGroupActivity returns 3.
        assertEquals(2, shadowOf(act).resultCode)
        assertEquals("JP 02", shadowOf(act).resultIntent.getStringExtra("select_node_name"))

        // The brand picker shows the cached lines with the saved one chosen.
        val tz = Robolectric.buildActivity(ChangeNodeTzActivity::class.java).setup().get()
        val tzAdapter = tz.findViewById<RecyclerView>(R.id.rv_node_list).adapter as NodeTzListAdapter
        awaitTrue { tzAdapter.data.size == 3 }
        // Position 2 matches "JP 02", saved by the first picker.
        assertEquals(2, tzAdapter.selectedPosition)

        // A line that timed out keeps its delay when its row is bound again.
        tzAdapter.data[1].delay = 65535
        val row = await { tz.findViewById<RecyclerView>(R.id.rv_node_list).findViewHolderForAdapterPosition(1) as? BaseViewHolder }
        // Binding the same row twice checks that binding never overwrites a stored delay.
        repeat(2) { tzAdapter.onBindViewHolder(row, 1) }
        assertEquals(65535, tzAdapter.data[1].delay)
    }

    /** Back on the older picker, the nodes that arrive end its wait; no earlier countdown fires later. */
    @Test
    fun olderPickerRestartedWaitsOnce() {
        val app = RuntimeEnvironment.getApplication()
        // The restart takes the screen through start and resume a second time.
        Robolectric.buildActivity(ChangeNodeActivity::class.java).setup().pause().stop().restart().start().resume()
        ServiceStore(app).nodes = """["{\"name\":\"HK 01\",\"type\":\"ss\"}"]"""
        app.sendBroadcast(Intent(Intents.ACTION_NODE_LIST).setPackage(app.packageName))
        // Twenty seconds of main-looper time lets any pending countdown fire. None may leave a
        // dialog showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /** The brand picker's speed test ends, and can run again, when the core lists no proxy groups. */
    @Test
    fun speedTestWithoutProxyGroupsEnds() {
        val app = RuntimeEnvironment.getApplication()
        // These companions outlive the test, so both are set back in finally.
        NewAccFragment.clashRunning = true
        // Delegates every call to the real manager but reports no proxy groups.
        NewMainActivity.clashBinder = object : IClashManager by ClashManager(app).wrap() {
            override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean) = emptyList<String>()
        }
        try {
            val act = Robolectric.buildActivity(ChangeNodeTzActivity::class.java).setup().get()
            act.findViewById<View>(R.id.tv_more).performClick()
            // The label going back to "线路测速" marks the speed test as ended and ready to run again.
            awaitTrue { act.moreTv.text == "线路测速" }
        } finally {
            NewAccFragment.clashRunning = false
            NewMainActivity.clashBinder = null
        }
    }

    /** The VPN-core test screen switches the engine between rule and global mode. */
    @Test
    fun coreTestScreenSwitchesTheMode() {
        val app = RuntimeEnvironment.getApplication()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A separately wrapped manager reads the core state that the screen's buttons set.
        val clash = ClashManager(app).wrap()

        act.findViewById<View>(R.id.setmode_globa).performClick()
        awaitTrue { runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode } == TunnelState.Mode.Global }

        act.findViewById<View>(R.id.setmode_auto).performClick()
        awaitTrue { runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode } == TunnelState.Mode.Rule }
    }
}
