package com.galdalio.clash.net.http

/** Type of BaseViewMode.downStatusData; nothing posts to it. */
sealed class HttpStatusDownLoad
