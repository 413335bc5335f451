/*
 * Builds the expense-record request from the login values stored in MMKV and the caller's page,
 * then starts it asynchronously.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ExpensesRecordVM : BaseViewMode() {



    fun getExpensesRecord(page:PageInfo) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val mmkv = MMKV.defaultMMKV()
        // pageSize "5" matches the activity's short-page check. pageno is read as it stands,
        // because only the activity advances PageInfo.
        var params = hashMapOf(
            "phoneNumber" to
                    mmkv.decodeString("remember_username", "")!!,
            "userId" to
                    mmkv.decodeString("user_id")!!,
            "phToken" to
                    mmkv.decodeString("ph_token", "")!!,

            "pageno" to page.getPage().toString(),
            "pageSize" to "5"



        )



        // The activity's status callbacks switch on the EXPENSES_RECORD tag.
        doAsync(HttpReqType.EXPENSES_RECORD) { api.phOrderList(params) }
    }

}
