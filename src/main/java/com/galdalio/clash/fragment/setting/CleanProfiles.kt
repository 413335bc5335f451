package com.galdalio.clash.fragment.setting

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.act.UIMainActivity

/**
 * Body of SettingFragment's profile cleanup coroutine.
 * Deletes all existing profiles through the profile binder.
 */
internal suspend fun cleanProfiles() {
    // A missing binder means nothing is deleted and the call ends quietly, with only a debug log
    // line.
    val profileManager = UIMainActivity.profileBinder
    if (profileManager == null) {
        Log.d("profileBinder is null")
        return
    }
    // The query runs once, so profiles added during the loop are not deleted.
    val profileEntities = profileManager.queryAll()
    for (profileEntity in profileEntities) {
        Log.d("cleanProfile go delete name==>" + profileEntity.name + ", uuid==>" + profileEntity.uuid)
        profileManager.delete(profileEntity.uuid)
    }
}
