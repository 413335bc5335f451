/*
 * Sends the two forgotten-password requests. One asks for an SMS code for a phone number, and the
 * other submits the new password, its confirmation and that code. Each runs through doAsync with
 * its own HttpReqType, so an observer of this view model can tell the results apart.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ForGetPwdVM : BaseViewMode() {

    /**
     * Both password fields are passed through as given; this method does not compare them.
     */
    fun phChangeForget(phoneNum: String, newPwd: String, checkPwd: String, smsCode: String) {

        val api = NetService.instances.createHttps(HttpApi::class.java)

        var params = hashMapOf(
            "phoneNumber" to phoneNum,
            "newPassword" to newPwd,
            "checkPassword" to checkPwd,
            "SMSCode" to smsCode

        )
        // only the keys are logged so passwords and the SMS code stay out of the log
        Log.d("phChangeForget params==>" + params.keys)
        doAsync(HttpReqType.ChangeForget) { api.phChangeForget(params) }
    }



    fun phPwdSMSCode(phoneNum: String) {

        val api = NetService.instances.createHttps(HttpApi::class.java)

        var params = hashMapOf(
            "phoneNumber" to phoneNum
        )
        doAsync(HttpReqType.PwdSMSCode) { api.phPwdSMSCode(params) }
    }



}
