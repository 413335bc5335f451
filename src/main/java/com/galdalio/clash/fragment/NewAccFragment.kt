package com.galdalio.clash.fragment

import android.text.TextUtils
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.view.RxToast
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class NewAccFragment : Fragment() {

    private data object ShowConnectingState {
        fun execute(fragment: NewAccFragment) {
            fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)
            fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
            fragment.InTheLink.setImageResource(R.mipmap.ic_click)
            fragment.ClickTheLink.text = fragment.resources.getString(R.string.CloseConnection)
        }
    }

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

    private class AwaitActivityResult(
        private val fragment: NewAccFragment,
        private val key: String,
        private val contract: ActivityResultContract<Any?, Any?>,
        private val input: Any?,
    ) {
        private class ActivityResultForwarder(private val continuation: kotlin.coroutines.Continuation<Any?>) : ActivityResultCallback<Any?> {
            override fun onActivityResult(result: Any?) {
                continuation.resume(result)
            }
        }

        /**
         * Suspends until the registered callback delivers the activity result, then returns that
         * result unchanged.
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
            // Runs after registration and before launch, so the caller's hook always precedes the
            // other activity.
            onLaunched()
            registered?.launch(input)
        }
    }

    private class RuleModeSelectionTask(
        private val isGlobal: Boolean,
        private val fragment: NewAccFragment,
        private val showToast: Boolean,
    ) {
        suspend fun execute() {
            // The global path returns here whether or not Clash is running, so the rule steps
            // below never run for it.
            if (isGlobal) {
                if (clashRunning) {
                    fragment.applyGlobalSelector(showToast)
                }
                return
            }
            if (!clashRunning) return

            delay(1000)

            val clashManager = NewMainActivity.clashBinder ?: return
            val groupNames = clashManager.queryProxyGroupNames(false)

            Log.i("checkGlo names==>$groupNames")
            AppLog.i("NewAccFragment", "节点组queryProxyGroupNames::$groupNames")

            // An empty list would make the index lookups below throw.
            if (groupNames.isEmpty()) return

            // Falls back to the default name only when the key is absent; a stored empty string
            // still stops at the next check.
            val selectedName =
                MMKV.defaultMMKV().decodeString("node_select_name_key", "自动选择")
            AppLog.i("NewAccFragment", "selected_name::$selectedName")
            Log.i("selected_name ==>$selectedName")
            if (TextUtils.isEmpty(selectedName)) return

            // The session override is switched to Rule mode before any selector is patched; the
            // pause below separates the two calls.
            val slot = Clash.OverrideSlot.Session
            clashManager.queryOverride(slot).also {
                it.mode = TunnelState.Mode.Rule
                clashManager.patchOverride(slot, it)
            }

            delay(500)

            // One group takes that group; otherwise skip a leading GLOBAL. For example, ["GLOBAL",
            // "Proxy"] gives "Proxy" and ["Proxy", "GLOBAL"] gives "Proxy".
            val targetGroup = when {
                groupNames.size < 2 -> groupNames[0]
                groupNames[0] == "GLOBAL" -> groupNames[1]
                else -> groupNames[0]
            }
            // The isEmpty check above also rejects null, so the assertion holds.
            clashManager.patchSelector(targetGroup, selectedName!!)

            if (showToast) {
                // The toast hides the loading view and touches UI, so it runs on the main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    RuleModeSuccessToast(fragment).execute()
                }
            }
        }
    }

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

            // Runs even if GLOBAL never appeared. The worst-case wait before this call is 3 s plus
            // 4 × 1 s, which is 7 s.
            clashManager.patchSelector("GLOBAL", selectedName)

            if (showToast) {
                withContext(Dispatchers.Main) {
                    GlobalModeSuccessToast(fragment).execute()
                }
            }
        }
    }
}
