package com.galdalio.clash.fragment.home

import android.text.TextUtils
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.util.ActivityResultLifecycle
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

class HomeFragment : Fragment() {

    companion object {
        @JvmStatic
        var clashRunning = false
    }

    class SyncSelectedNode(private val isGlobal: Boolean, private val fragment: HomeFragment) {
        suspend fun run() {
            if (isGlobal) {
                // In global mode the selection is applied only while the core is running;
                // otherwise nothing happens.
                if (clashRunning) {
                    fragment.applyGlobalSelection()
                }
                return
            }
            if (!clashRunning) {
                return
            }
            // The 1 s wait comes before the proxy groups are queried.
            delay(1000L)

            val service = UIMainActivity.clashBinder ?: return  // ➋：核心服务有效性检查
            val names = service.queryProxyGroupNames(false)  // ➌：获取策略组列表,如果找不到策略组就退出流程
            Log.i("checkGlo names==>$names")
            if (names.isEmpty()) {
                return
            }

            val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")  // ➍：手动恢复选中节点
            Log.i("selected_name ==>$selectedName")
            if (TextUtils.isEmpty(selectedName)) {
                return
            }

            val slot = Clash.OverrideSlot.Session
            val session = service.queryOverride(slot)
            // The session override is switched to rule mode before the selector is patched, so the
            // selection lands in rule routing.
            session.mode = TunnelState.Mode.Rule
            service.patchOverride(slot, session)

            delay(500L)

            val firstGroup = names.get(0)
            // When GLOBAL comes first and another group exists, the node goes to the second group,
            // so GLOBAL is never the target in rule mode.
            val group = if ((names.size >= 2) && "GLOBAL" == firstGroup) {
                names[1]
            } else {
                firstGroup
            }
            // The emptiness check above rejects null and empty, so the non-null assertion holds
            // here.
            service.patchSelector(group, selectedName!!)
        }
    }

    class SelectGlobalProxy(private val nodeName: String) {
        suspend fun run() {
            val service = UIMainActivity.clashBinder ?: return
            val slot = Clash.OverrideSlot.Session
            val session = service.queryOverride(slot)
            session.mode = TunnelState.Mode.Global
            service.patchOverride(slot, session)
            delay(3000L)
            // Polls at most four times, 0 to 3, after the initial 3 s wait, so up to about 7 s in
            // all. The selector is patched even if GLOBAL never appears first.
            for (i in 0..3) {  // 固定循环次数
                val names = service.queryProxyGroupNames(false)
                if (names.isNotEmpty() && names[0] == "GLOBAL") {  // ➍：条件满足立即退出
                    Log.d("repeat end")
                    break
                }
                Log.d("repeat agent")
                delay(1000L)  // 每次循环等待一秒
            }
            service.patchSelector("GLOBAL", nodeName)
        }
    }

    class CleanProfilesTask() {
        suspend fun run(): Unit {
            val manager = UIMainActivity.profileBinder  // ➋：获取配置服务端操作对象
            if (manager == null) {
                Log.d("profileBinder is null")  // 记录日志后直接退出
                return
            }

            val profiles = manager.queryAll()  // ➌：循环删除所有配置数据
            // Each profile is deleted by uuid, one at a time.
            for (profile in profiles) {
                Log.d("cleanProfile go delete name==>${profile.name}, uuid==>${profile.uuid}")  // 记录每个删除操作
                manager.delete(profile.uuid)
            }
        }
    }

    class RegisterActivityResult(
        private val fragment: HomeFragment,
        private val requestKey: String,
        private val contract: ActivityResultContract<Any?, Any?>,
        private val input: Any?
    ) {
        /**
         * Suspends until the registered callback delivers the result; block runs after
         * registration and before the launch.
         */
        suspend fun run(lifecycle: ActivityResultLifecycle, block: () -> Unit) =
            suspendCoroutine<Any?> { c ->
                val registry = fragment.activity?.activityResultRegistry
                val launcher = registry?.register(
                    requestKey,
                    lifecycle,
                    contract,
                    ActivityResultResumer(c)
                )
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
                // A Continuation may be resumed only once, so a second result delivered here would
                // throw IllegalStateException.
                continuation.resume(result)
            }
        }
    }
}
