/*
 * Starts the two requests behind the binding screen: each one creates an HTTPS HttpApi and runs
 * the call through doAsync, tagged with the request type that the screen compares against
 * GETSMSCODE.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class BandphoneAtyVM : PublicViewMode() {


    fun bandPhone(params: MutableMap<String, String>){
        val httpApi = NetService.getInstances()
            .createHttps(HttpApi::class.java)
        // Because this is tagged APPDATAALTER, the screen treats its statuses as the binding
        // result.
        doAsync(HttpReqType.APPDATAALTER, { httpApi.appDataAlter(params) })
    }


    fun getSMSCode(phone: String){
        val httpApi = NetService.getInstances()
            .createHttps(HttpApi::class.java)
        val params = mutableMapOf("phoneNumber" to phone)
        doAsync(HttpReqType.GETSMSCODE, { httpApi.appDataSMSCode(params) })
    }


}
