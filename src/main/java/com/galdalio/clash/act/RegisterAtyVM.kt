/*
 * Starts the registration network calls: requesting an SMS code, registering with a caller-built
 * map, and registering with a map sent as a JSON body. Each method builds a fresh HttpApi from
 * NetService and passes the call to doAsync under its own HttpReqType.
 */
package com.galdalio.clash.act

import android.util.Log
import com.google.gson.Gson
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RegisterAtyVM:PublicViewMode() {
      fun getSMSCode(phone:String){
          var api = NetService.getInstances().createHttps(HttpApi::class.java)
          var params:MutableMap<String,String> = mutableMapOf()
          // The phone number is sent under the key phoneNumber.
          params.put("phoneNumber",phone)
          doAsync(HttpReqType.GETSMSCODE) { api.appDataSMSCode(params) }
      }
      fun registerByEncryption(params: Map<String,String>){
          Log.e("data","register ....")
          var api = NetService.getInstances().createHttps(HttpApi::class.java)
          doAsync(HttpReqType.REGISTER) { api.registerByEncryption(params) }
      }

     fun registerBySMSCode(params: Map<String,String>){
         var api = NetService.getInstances().createHttps(HttpApi::class.java)
         // Unlike registerByEncryption, the whole map goes as one JSON object body, so {code=1}
         // becomes {"code":"1"}.
         val jsonParams = Gson().toJson(params)
         val body = jsonParams.toRequestBody("application/json; charset=utf-8".toMediaType())
         doAsync(HttpReqType.BaseREGISTER) { api.registerBySMSCode(body) }
     }

}
