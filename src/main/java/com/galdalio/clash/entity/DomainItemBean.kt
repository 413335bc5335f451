/*
 * Carries one address string that can be written to a Parcel or through Java serialization.
 */
package com.galdalio.clash.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

@Parcelize
data class DomainItemBean(
    val address: String
) : Parcelable , Serializable
