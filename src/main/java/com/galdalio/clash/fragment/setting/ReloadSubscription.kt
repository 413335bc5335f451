package com.galdalio.clash.fragment.setting

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.act.UIMainActivity
import kotlinx.coroutines.delay

/**
 * Body of SettingFragment's profile reload coroutine.
 * Deletes all profiles through the profile binder, waits 1s,
 * then loads the subscription URL again if one is set.
 */
internal suspend fun SettingFragment.reloadSubscription() {
    // With no binder this returns at once, so there is no delay and no subscription load.
    val pm = UIMainActivity.profileBinder ?: return
    val profileEntityList = pm.queryAll()
    // Delete each profile
    for (profileEntity in profileEntityList) {
        Log.d("setting profile delete ==>" + profileEntity.name)
        pm.delete(profileEntity.uuid)
    }
    // Wait for cleanup
    delay(1000)
    // Load subscription
    if (UIMainActivity.subUrl != null && UIMainActivity.subUrl!!.isNotEmpty()) {
        startNodeTimeoutCountdown()
        fetchProfileAndActivate(UIMainActivity.subUrl!!, pm)
    }
}
