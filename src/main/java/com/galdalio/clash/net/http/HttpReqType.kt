package com.galdalio.clash.net.http

/**
 * Tag of each request, carried by every HttpStatus so an observer knows which call it belongs to.
 */
enum class HttpReqType {
    /**
     * Constants are listed alphabetically, so inserting one shifts the ordinals of all that
     * follow.
     */
    APPDATAALTER, APPDATAINFO, APPSHAREINFO, APP_ALI_PAY, APP_WX_PAY, APP_WX_PAY_STATUS,
    AppStartupStatus, AppStopStatus, AppUpStatus, App_VERION_CHECK, BILAIPAY, BILAIPAYSTATUS,
    BaseREGISTER, CHANGE_PWD, CHECK_LOGIN, ChangeForget, EXPENSES_RECORD, ExpiryDays, GETAPPVERION,
    GETSMSCODE, GET_AIRNODES, GET_HOST, GET_POINTCARD_SURPLUS, GET_RECHARGE_INFO, GetActivity,
    GetRuningNotice, HEARTBEAT, LOGIN, LogOutDel, NoticeInfo, PAY, PHDOWNLOADURL,
    POINT_CARD_RECHARGE, PURE_POINT_CARD_PAYMENT, PwdSMSCode, QRPAY, QRPAYSTATU, REGISTER, Report,
    SelectNode, SplashBg, StripeType, StripeWeChat, UploadParameters, VIPSIGN, WEBPAYQUERY, unionPay
}
