/*
 * Reads the saved phone number and token from the default MMKV store, packs them with paging
 * fields into a string map and starts a GetActivity request through doAsync. One overload pages by
 * the caller's PageInfo; the other always asks for page one with moduleType home.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ActivityAtyVM : PublicViewMode(){
    fun getActivity(mPageInfo: PageInfo) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // Both values are read again on each call, so a missing key sends an empty string.
        val username= MMKV.defaultMMKV().decodeString("remember_username","")!!
        val phToken=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val map= hashMapOf(
            "phoneNumber" to username,
            "phToken" to phToken,
            "pageNum" to  mPageInfo.page.toString(),
            "pageSize" to "5",
            "clientTypeArray" to "1")
        doAsync(HttpReqType.GetActivity) {
            api.getActivity(map)
        }
    }

    /**
     * Same request as above, but fixed to page 1 with moduleType added, and reported under the
     * same GetActivity type.
     */
    fun getActivity() {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val username= MMKV.defaultMMKV().decodeString("remember_username","")!!
        val phToken=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val map= hashMapOf(
            "phoneNumber" to username,
            "phToken" to phToken,
            "pageNum" to  "1",
            "pageSize" to "5",
            "clientTypeArray" to "1","moduleType" to "home")
        doAsync(HttpReqType.GetActivity) {
            api.getActivity(map)
        }
    }
}
