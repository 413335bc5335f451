package com.galdalio.clash.fragment

import android.app.Activity
import androidx.activity.result.contract.ActivityResultContracts
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.view.RxToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class StartVpnCoroutine(private val delayWhenInactive: Boolean, private val fragment:NewAccFragment) {

    suspend operator fun invoke(){
        // Without a binder this returns before hideLoading, so the loading view stays up.
        val service = NewMainActivity.profileBinder ?: return
        if (service.queryActive() == null) {

            AppLog.i("NewAccFragment","active::配置未激活")
            if (delayWhenInactive) {
                delay(2000)
            }
            Log.d("startClash: 未选择")
            // Prefer the profile whose name matches the stored config name.
            val profile=service.queryAll().firstOrNull { it.name == Conf.getClashConfName(fragment.context) }
            if (profile != null) {
                Log.d("new setactive name ${profile.name}")
                service.setActive(profile)
                NewMainActivity.newUuid = profile.uuid.toString()
                NewMainActivity.subbed = true
            } else {
                // With no name match, every profile is set active in turn, so the last one
                // returned by queryAll stays active.
                service.queryAll().forEach{
                    service.setActive(it)
                    NewMainActivity.newUuid = it.uuid.toString()
                    NewMainActivity.subbed = true
                }
            }

            delay(500)
        }
        // A non-null result is a permission request to show to the user. Null skips it and goes
        // straight to the connected icons.
        val vpnRequest=fragment.context?.startClashService()
        try {
            fragment.startUploadTimer2()
            if (vpnRequest != null) {
                AppLog.i("NewAccFragment","vpnRequest::VPN权限未获取 vpnRequest != null")
                // 启动Activity并等待结果
                val result = fragment.launchActivityResult(
                    ActivityResultContracts.StartActivityForResult(), vpnRequest
                )

                if (result.resultCode == Activity.RESULT_OK) {

                    fragment.stateChanged(22,true)
                    // Called again once permission has been granted.
                    fragment.context?.startClashService()

                    // 在主线程更新UI
                    withContext(Dispatchers.Main) {
                        ShowConnectingState(fragment)
                    }
                    fragment.accelerateViewModel.appStartupStatus()
                } else if (result.resultCode == Activity.RESULT_CANCELED) {
                    withContext(Dispatchers.Main){
                        fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
                        fragment.InTheLink.setImageResource(R.mipmap.ic_linek)
                        fragment.ClickTheLink.text=fragment.requireActivity().resources.getString(
                            R.string.OpenConnection)
                        fragment.hideLoading()
                        RxToast.info(fragment.resources.getString(R.string.vpnStartingError))

                        AppLog.i("NewAccFragment","vpnRequest::VPN权限点击取消")
                    }
                }
            }else {
                withContext(Dispatchers.Main) {
                    fragment.clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)
                    fragment.InTheLink.setImageResource(R.mipmap.ic_click)
                    fragment.ClickTheLink.text=fragment.resources.getString(R.string.CloseConnection)
                }
                fragment.accelerateViewModel.appStartupStatus()
                AppLog.i("NewAccFragment","运行完毕更改图标")
            }
        }catch (e:Exception){
            // The upload timer started above is stopped only when an exception is caught.
            fragment.stopUploadTimer2()
            e.printStackTrace()
        }
        // Runs after either branch and after a caught exception.
        withContext(Dispatchers.Main){
            fragment.hideLoading()
        }
    }
}
