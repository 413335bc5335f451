/*
 * Reads the saved ph_token and remember_username values from the default MMKV store and puts them
 * in a request map. getAirNodes sends that map to the airport node request through doAsync. The
 * call is tagged GET_AIRNODES so observers can tell its status apart from other requests.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ChangeNodeVM:PublicViewMode() {


    fun getAirNodes(){
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token","")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username","")
        val map= mutableMapOf("phToken" to phToken!!, "phoneNumber" to phoneNumber!!)
        Log.d("changeNode getAirportNode")
        // The lambda is handed to doAsync rather than called here, so the request itself runs
        // inside doAsync.
        doAsync(HttpReqType.GET_AIRNODES) { api.getAirportNode(map) }
    }
    fun getNodes(){
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token","")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username","")
        val map= mutableMapOf("phToken" to phToken!!, "phoneNumber" to phoneNumber!!)

    }

}
