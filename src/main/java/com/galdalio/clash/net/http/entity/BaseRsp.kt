/*
 * Marker interface with no members, letting reply models share one type.
 */
package com.galdalio.clash.net.http.entity

interface BaseRsp
