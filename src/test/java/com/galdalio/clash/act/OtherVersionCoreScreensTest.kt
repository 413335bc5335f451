package com.galdalio.clash.act

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import com.galdalio.clash.act.SignedInBackend.Companion.awaitTrue
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.galdalio.clash.view.adapter.NodeTzListAdapter
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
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

/**
 * The screens of other versions that joined the build (issue 10) and stand on the main screen's
 * VPN binders: the older node pickers and the VPN-core test screen.
 */
@RunWith(RobolectricTestRunner::class)
class OtherVersionCoreScreensTest {

    /** J37: the older pickers list the published lines after "自动选择" and hand back the one picked. */
    @Test
    fun olderNodePickersListAndReturnTheChoice() {
        val app = RuntimeEnvironment.getApplication()
        MMKV.defaultMMKV().encode("global_model", false)
        val act = Robolectric.buildActivity(ChangeNodeActivity::class.java).setup().get()
        ServiceStore(app).nodes = """["{\"name\":\"HK 01\",\"type\":\"ss\"}","{\"name\":\"JP 02\",\"type\":\"ss\"}"]"""
        app.sendBroadcast(Intent(Intents.ACTION_NODE_LIST).setPackage(app.packageName))
        val list = act.findViewById<RecyclerView>(R.id.rv_node_list)
        val adapter = list.adapter as NodeListAdapter
        awaitTrue { adapter.data.size == 3 }
        assertEquals(listOf("自动选择", "HK 01", "JP 02"), adapter.data.map { it.name })

        act.findViewById<View>(R.id.tvProj).performClick()
        assertTrue(MMKV.defaultMMKV().decodeBool("global_model", false))
        assertTrue(NewAccFragment.isGlo)

        await { list.findViewHolderForAdapterPosition(2) }.itemView.performClick()
        awaitTrue { act.isFinishing }
        assertEquals("JP 02", MMKV.defaultMMKV().decodeString("node_select_name_key"))
        assertEquals(2, shadowOf(act).resultCode)
        assertEquals("JP 02", shadowOf(act).resultIntent.getStringExtra("select_node_name"))

        // The brand picker shows the cached lines with the saved one chosen.
        val tz = Robolectric.buildActivity(ChangeNodeTzActivity::class.java).setup().get()
        val tzAdapter = tz.findViewById<RecyclerView>(R.id.rv_node_list).adapter as NodeTzListAdapter
        awaitTrue { tzAdapter.data.size == 3 }
        assertEquals(2, tzAdapter.selectedPosition)
    }

    /** J50: the VPN-core test screen switches the engine between rule and global mode. */
    @Test
    fun coreTestScreenSwitchesTheMode() {
        val app = RuntimeEnvironment.getApplication()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val clash = ClashManager(app).wrap()

        act.findViewById<View>(R.id.setmode_globa).performClick()
        awaitTrue { runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode } == TunnelState.Mode.Global }

        act.findViewById<View>(R.id.setmode_auto).performClick()
        awaitTrue { runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode } == TunnelState.Mode.Rule }
    }
}
