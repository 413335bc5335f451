/*
 * NetService's Retrofit builders turn this interface into clients. Each suspend method returns the
 * converted body or throws: HttpException for a non-2xx status, IOException on network failure.
 * NetService adds the scalars converter before Gson, so String returns keep the raw body and other
 * types go through Gson. Paths lack a leading slash, so with a base of host/v1/, login goes to
 * host/v1/api/login. NetService's interceptor may still move any request to the backend setting,
 * keeping its path and query.
 */
package com.galdalio.clash.net.http

import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.net.http.entity.AppShareInfoRsp
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.AppStopStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.BiLaiPayStatusRsp
import com.galdalio.clash.net.http.entity.BiLaiRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.net.http.entity.QRPayStatusRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** Map parameter of the backend calls: every value is sent as its toString(). */
typealias Params = Map<String, @JvmSuppressWildcards Any?>

/**
 * The backend API. Backend calls are POST api/<method> with the parameters form-encoded; calls
 * that also carry a JSON body take their map as query parameters. Methods returning String hand
 * back the raw body (AES hex for checkLogin, heartbeat and getDomain; plain text for the free/
 * lookups made on createFreeBaseUrl clients).
 */
interface HttpApi {
    // ---- account and session
    @FormUrlEncoded @POST("api/login")
    suspend fun login(@FieldMap map: Params): LoginRsp

    // The reply is not parsed. This String is the encrypted body, which has to be decrypted before
    // it can be read as CheckLoginRsp.
    @FormUrlEncoded @POST("api/checkLogin")
    suspend fun checkLogin(@FieldMap map: Params): String

    // @FieldMap needs non-null values even though Params allows Any?. Retrofit throws
    // IllegalArgumentException for a null value before sending. Other values go through
    // toString(), so mapOf("x" to 5) is sent as the form field x=5.
    @FormUrlEncoded @POST("api/register")
    suspend fun register(@FieldMap map: Params): RegisterRsp

    // With no @FormUrlEncoded, the RequestBody goes out exactly as the caller built it, content
    // type included; Retrofit applies no converter to it.
    @POST("api/encryptionRegister")
    suspend fun encryptionRegister(@Body body: RequestBody): RegisterRsp

    @FormUrlEncoded @POST("api/registerByEncryption")
    suspend fun registerByEncryption(@FieldMap map: Params): RegisterRsp

    @POST("api/registerBySMSCode")
    suspend fun registerBySMSCode(@Body body: RequestBody): RegisterRsp

    // appDataSMSCode, appDataAlter, phPwdSMSCode and phChangeForget all read their reply as
    // GetSMSCodeRsp.
    @FormUrlEncoded @POST("api/appDataSMSCode")
    suspend fun appDataSMSCode(@FieldMap map: Params): GetSMSCodeRsp

    @FormUrlEncoded @POST("api/appDataAlter")
    suspend fun appDataAlter(@FieldMap map: Params): GetSMSCodeRsp

    @FormUrlEncoded @POST("api/changePwd")
    suspend fun changePwd(@FieldMap map: Params): NormalRspChangePsw

    @FormUrlEncoded @POST("api/phPwdSMSCode")
    suspend fun phPwdSMSCode(@FieldMap map: Params): GetSMSCodeRsp

    @FormUrlEncoded @POST("api/phChangeForget")
    suspend fun phChangeForget(@FieldMap map: Params): GetSMSCodeRsp

    // The reply is read with the AppVersionCheckRsp shape, the same type appUpgrade and
    // upgradeVersion use.
    @FormUrlEncoded @POST("api/logOutDel")
    suspend fun logOutDel(@FieldMap map: Params): AppVersionCheckRsp

    // As with checkLogin, the reply stays encrypted text; a non-2xx status throws instead of
    // returning it.
    @FormUrlEncoded @POST("api/heartbeat")
    suspend fun heartbeat(@FieldMap map: Params): String

    // ---- app config, version, content
    @FormUrlEncoded @POST("api/appUpgrade")
    suspend fun appUpgrade(@FieldMap map: Params): AppVersionCheckRsp

    @FormUrlEncoded @POST("api/upgradeVersion")
    suspend fun upgradeVersion(@FieldMap map: Params): AppVersionCheckRsp

    @GET("api/splashBg")
    suspend fun splashBg(): StartingBeans

    @FormUrlEncoded @POST("api/noticeAndUpdate")
    suspend fun noticeAndUpdate(@FieldMap map: Params): PhDownloadUrlRsp

    // Retrofit appends channelId to the URL query, URL-encoded, so a value of a b is sent as
    // channelId=a%20b. The parameter is non-null, so it is always present.
    @GET("api/selectNodeInfo")
    suspend fun selectNodeInfo(@Query("channelId") channelId: String): ShowNode

    @GET("api/getDomain")
    suspend fun getDomain(): String

    @FormUrlEncoded @POST("api/getActivity")
    suspend fun getActivity(@FieldMap map: Params): GetActivityRsp

    @FormUrlEncoded @POST("api/appShareInfo")
    suspend fun appShareInfo(@FieldMap map: Params): AppShareInfoRsp

    @FormUrlEncoded @POST("api/appDataInfo")
    suspend fun appDataInfo(@FieldMap map: Params): AppDataInfoRsp

    @FormUrlEncoded @POST("api/VipSign")
    suspend fun VipSign(@FieldMap map: Params): VipSignRsp

    @FormUrlEncoded @POST("api/getUploadParameters")
    suspend fun getUploadParameters(@FieldMap map: Params): UploadParamData

    // The body is sent as the caller built it, and the reply is kept as plain text, not parsed.
    @POST("api/postErrLog")
    suspend fun postErrLog(@Body body: RequestBody): String

    // ---- VPN, nodes, usage
    @FormUrlEncoded @POST("api/getAirportNode")
    suspend fun getAirportNode(@FieldMap map: Params): SubscriptionRsp

    @FormUrlEncoded @POST("api/appStartupStatus")
    suspend fun appStartupStatus(@FieldMap map: Params): AppStartupStatus

    // appUpStatus and appStopStatus have the same shape and both read AppStopStatus. As with
    // @FieldMap, a null value in the @QueryMap makes Retrofit throw.
    @POST("api/appUpStatus")
    suspend fun appUpStatus(@QueryMap map: Params, @Body body: RequestBody): AppStopStatus

    @POST("api/appStopStatus")
    suspend fun appStopStatus(@QueryMap map: Params, @Body body: RequestBody): AppStopStatus

    @POST("api/getReport")
    suspend fun getReport(@QueryMap map: Params, @Body body: RequestBody): NormalMessageRsp

    @FormUrlEncoded @POST("api/getExpiryDays")
    suspend fun getExpiryDays(@FieldMap map: Params): NormalRsp

    // ---- recharge and payments
    @FormUrlEncoded @POST("api/phRechargeInfo")
    suspend fun phRechargeInfo(@FieldMap map: Params): RechargeInfoRsp

    @FormUrlEncoded @POST("api/getPointCardSurplus")
    suspend fun getPointCardSurplus(@FieldMap map: Params): NormalRsp

    @FormUrlEncoded @POST("api/pointCardSurplusRecharge")
    suspend fun pointCardSurplusRecharge(@FieldMap map: Params): NormalMessageRsp

    @FormUrlEncoded @POST("api/phPay")
    suspend fun phPay(@FieldMap map: Params): PayRsp

    @FormUrlEncoded @POST("api/appPcPointCardPay")
    suspend fun appPcPointCardPay(@FieldMap map: Params): NormalMessageRsp

    @FormUrlEncoded @POST("api/orderPayment")
    suspend fun orderPayment(@FieldMap map: Params): PayRsp

    // The secret sits two levels down, in data.clientSecret, and either level may be null, so both
    // need checking.
    @POST("api/getPayClientSecret")
    suspend fun getPayClientSecret(@QueryMap map: Params, @Body body: RequestBody): PayUploadParamData

    @FormUrlEncoded @POST("api/bilaiWebPay")
    suspend fun bilaiWebPay(@FieldMap map: Params): BiLaiRsp

    @FormUrlEncoded @POST("api/bilaiPay")
    suspend fun bilaiPay(@FieldMap map: Params): BiLaiRsp

    @FormUrlEncoded @POST("api/biLaiPayStatus")
    suspend fun biLaiPayStatus(@FieldMap map: Params): BiLaiPayStatusRsp

    // Each status call reads a different type: webPayStatus reads NormalMessageRsp, appQRPayStatus
    // reads QRPayStatusRsp and pcPayStatus reads NormalRsp. An observer has to match the reply
    // class to the call.
    @FormUrlEncoded @POST("api/webPayStatus")
    suspend fun webPayStatus(@FieldMap map: Params): NormalMessageRsp

    @FormUrlEncoded @POST("api/appQRPayStatus")
    suspend fun appQRPayStatus(@FieldMap map: Params): QRPayStatusRsp

    @FormUrlEncoded @POST("api/pcPayStatus")
    suspend fun pcPayStatus(@FieldMap map: Params): NormalRsp

    @FormUrlEncoded @POST("api/phOrderList")
    suspend fun phOrderList(@FieldMap map: Params): ExpensesRecordRsp

    // ---- lookups on a free base URL (plain text bodies)
    @GET("free/getHost")
    suspend fun getHost(): String

    // The path resolves under the base given to createFreeBaseUrl. The text comes back unparsed,
    // and an empty 200 body gives an empty String.
    @GET("free/getHostAWS")
    suspend fun getHostAWS(): String

    @GET("free/getHostGithubjl")
    suspend fun getHostGithubjl(): String

    // The six ...KefuHost lookups from here on take no parameters and return raw text.
    @GET("free/getLocalKefuHost")
    suspend fun getLocalKefuHost(): String

    @GET("free/getKefuHost")
    suspend fun getKefuHost(): String

    @GET("free/getTaiZiKefuHost")
    suspend fun getTaiZiKefuHost(): String

    @GET("free/getYunTiKefuHost")
    suspend fun getYunTiKefuHost(): String

    @GET("free/getBzyKefuHost")
    suspend fun getBzyKefuHost(): String

    @GET("free/getGaldaLioKefuHost")
    suspend fun getGaldaLioKefuHost(): String

    @GET("free/getKklNetHost")
    suspend fun getKklNetHost(): String

    @GET("free/getKklNetS3")
    suspend fun getKklNetS3(): String

    // The five ...Register lookups down to getYmRegister follow the same pattern: a GET with no
    // parameters and raw text back.
    @GET("free/getTzRegister")
    suspend fun getTzRegister(): String

    @GET("free/getTz182269Register")
    suspend fun getTz182269Register(): String

    @GET("free/getBzyRegister")
    suspend fun getBzyRegister(): String

    @GET("free/getYuntiRegister")
    suspend fun getYuntiRegister(): String

    // Like the others here, this call throws rather than returning text when the status is not
    // 2xx.
    @GET("free/getYmRegister")
    suspend fun getYmRegister(): String
}
