package com.pelvarel.vpn.service.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * A stored profile. imported turns true once its configuration was fetched and verified;
 * updatedAt is the time of that last fetch (ms, 0 before the first).
 */
data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val interval: Long,
    val imported: Boolean,
    val updatedAt: Long,
) : Parcelable {
    /** Sent by ordinal: append new values at the end. */
    enum class Type {
        Url
    }

    /**
     * The field order must match createFromParcel exactly, or every later field is read wrong.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid.toString())
        dest.writeString(name)
        dest.writeInt(type.ordinal)
        dest.writeString(source)
        dest.writeLong(interval)
        // An int 1 or 0 carries the flag, because Parcel.writeBoolean exists only from API 29.
        dest.writeInt(if (imported) 1 else 0)
        dest.writeLong(updatedAt)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so Java sees the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile = Profile(
            uuid = UUID.fromString(parcel.readString()),
            name = parcel.readString()!!,
            type = Type.values()[parcel.readInt()],
            source = parcel.readString()!!,
            interval = parcel.readLong(),
            imported = parcel.readInt() != 0,
            updatedAt = parcel.readLong(),
        )

        override fun newArray(size: Int): Array<Profile?> = arrayOfNulls(size)
    }
}
