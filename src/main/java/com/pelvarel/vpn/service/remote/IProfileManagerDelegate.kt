/*
 * Serves an IProfileManager implementation to other processes over Android Binder. onTransact
 * reads the transaction code, checks the interface token, and reads the arguments in a fixed
 * order. It then runs the matching call inside suspendTransaction, whose lambda writes a
 * no-exception marker and any result into the reply parcel. Those calls land on this object's own
 * IProfileManager methods, and each of them simply forwards to impl. The descriptor, the codes in
 * the companion object and the argument order together form the wire contract, so the writing side
 * must match them exactly.
 */
package com.pelvarel.vpn.service.remote

import android.os.Binder
import android.os.Parcel
import com.pelvarel.vpn.service.model.Profile
import com.github.kr328.kaidl.suspendTransaction
import java.util.UUID

class IProfileManagerDelegate(
    private val impl: IProfileManager
) : Binder(), IProfileManager {
    /**
     * Reports the same DESCRIPTOR string that each branch of onTransact enforces.
     */
    override fun getInterfaceDescriptor(): String {
        return DESCRIPTOR
    }

    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int
    ): Boolean {
        when (code) {
            TRANSACTION_create -> {
                // Each handled code needs a parcel to answer into, so a transaction without a
                // reply parcel is refused by returning false before anything is read.
                if (reply == null) return false

                // Throws SecurityException unless the caller first wrote this exact DESCRIPTOR as
                // the interface token.
                data.enforceInterface(DESCRIPTOR)

                // The type arrives as an ordinal, so both sides need the same constant order. For
                // example, 0 selects the first Profile.Type, and an out-of-range number throws
                // ArrayIndexOutOfBoundsException.
                val p0 = Profile.Type.values()[data.readInt()]
                // The non-null assertion throws NullPointerException if the sender wrote a null
                // string.
                val p1 = data.readString()!!
                val p2 = data.readString()!!

                // writeNoException goes before the result so the caller can read the status first
                // and then the UUID.
                data.suspendTransaction(reply) {
                    val result = create(p0, p1, p2)
                    it.writeNoException()
                    it.writeSerializable(result)
                }
            }
            TRANSACTION_clone -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                // UUIDs travel as Serializable values, and anything else fails this cast with
                // ClassCastException.
                val p0 = data.readSerializable() as UUID

                data.suspendTransaction(reply) {
                    val result = clone(p0)
                    it.writeNoException()
                    it.writeSerializable(result)
                }
            }
            TRANSACTION_commit -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                val p0 = data.readSerializable() as UUID
                // The optional observer is a flag followed by a binder. A flag of 0 yields null
                // and no binder is read, while any other value means a binder follows.
                val p1 = if (data.readInt() != 0) {
                    data.readStrongBinder()!!.unwrap(IFetchObserver::class)
                } else null

                data.suspendTransaction(reply) {
                    commit(p0, p1)
                    it.writeNoException()
                }
            }
            TRANSACTION_release -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                val p0 = data.readSerializable() as UUID

                data.suspendTransaction(reply) {
                    release(p0)
                    it.writeNoException()
                }
            }
            TRANSACTION_delete -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                val p0 = data.readSerializable() as UUID

                data.suspendTransaction(reply) {
                    delete(p0)
                    it.writeNoException()
                }
            }
            TRANSACTION_patch -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                val p0 = data.readSerializable() as UUID
                val p1 = data.readString()!!
                val p2 = data.readString()!!
                // The interval is read as a long after both strings, matching the order in which
                // the sender writes them.
                val p3 = data.readLong()

                data.suspendTransaction(reply) {
                    patch(p0, p1, p2, p3)
                    it.writeNoException()
                }
            }
            TRANSACTION_update -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                val p0 = data.readSerializable() as UUID

                data.suspendTransaction(reply) {
                    update(p0)
                    it.writeNoException()
                }
            }
            TRANSACTION_queryByUUID -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                val p0 = data.readSerializable() as UUID

                data.suspendTransaction(reply) {
                    val result = queryByUUID(p0)
                    it.writeNoException()
                    // A nullable Profile is sent as 1 followed by its parcel data, or as a single
                    // 0 when absent.
                    if (result != null) {
                        it.writeInt(1)
                        result.writeToParcel(it, 0)
                    } else {
                        it.writeInt(0)
                    }
                }
            }
            TRANSACTION_queryAll -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                data.suspendTransaction(reply) {
                    val result = queryAll()
                    it.writeNoException()
                    // The list is written as a count followed by each Profile in order, so an
                    // empty list writes only the count 0.
                    it.writeInt(result.size)
                    result.forEach { item -> item.writeToParcel(it, 0) }
                }
            }
            TRANSACTION_queryActive -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                data.suspendTransaction(reply) {
                    val result = queryActive()
                    it.writeNoException()
                    if (result != null) {
                        it.writeInt(1)
                        result.writeToParcel(it, 0)
                    } else {
                        it.writeInt(0)
                    }
                }
            }
            TRANSACTION_setActive -> {
                if (reply == null) return false

                data.enforceInterface(DESCRIPTOR)

                // Unlike the reply side, the incoming Profile has no presence flag and is read
                // straight from the parcel by its CREATOR.
                val p0 = Profile.CREATOR.createFromParcel(data)!!

                data.suspendTransaction(reply) {
                    setActive(p0)
                    it.writeNoException()
                }
            }
            else -> {
                // Unknown codes fall through to Binder's default handling, which covers the system
                // transaction codes and returns false for the rest.
                return super.onTransact(code, data, reply, flags)
            }
        }
        // Returning true tells Binder that one of the branches above handled the code.
        return true
    }

    /**
     * These overrides are what onTransact actually invokes, and each passes its arguments
     * unchanged to impl and returns impl's result.
     */
    override suspend fun commit(uuid: UUID, callback: IFetchObserver?) {
        return impl.commit(uuid, callback)
    }

    override suspend fun release(uuid: UUID) {
        return impl.release(uuid)
    }

    override suspend fun clone(uuid: UUID): UUID {
        return impl.clone(uuid)
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        return impl.patch(uuid, name, source, interval)
    }

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        return impl.create(type, name, source)
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? {
        return impl.queryByUUID(uuid)
    }

    override suspend fun queryActive(): Profile? {
        return impl.queryActive()
    }

    override suspend fun setActive(profile: Profile) {
        return impl.setActive(profile)
    }

    override suspend fun queryAll(): List<Profile> {
        return impl.queryAll()
    }

    override suspend fun update(uuid: UUID) {
        return impl.update(uuid)
    }

    override suspend fun delete(uuid: UUID) {
        return impl.delete(uuid)
    }

    companion object {
        /**
         * This string serves both as the token checked by enforceInterface and as the value
         * returned by getInterfaceDescriptor.
         */
        @JvmStatic
        val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.IProfileManager"

        /**
         * The codes start at 1 and must stay distinct and identical on the calling side, since a
         * shifted number would run a different operation.
         */
        @JvmStatic
        val TRANSACTION_create: Int = 1

        @JvmStatic
        val TRANSACTION_clone: Int = 2

        @JvmStatic
        val TRANSACTION_commit: Int = 3

        @JvmStatic
        val TRANSACTION_release: Int = 4

        @JvmStatic
        val TRANSACTION_delete: Int = 5

        @JvmStatic
        val TRANSACTION_patch: Int = 6

        @JvmStatic
        val TRANSACTION_update: Int = 7

        @JvmStatic
        val TRANSACTION_queryByUUID: Int = 8

        @JvmStatic
        val TRANSACTION_queryAll: Int = 9

        @JvmStatic
        val TRANSACTION_queryActive: Int = 10

        @JvmStatic
        val TRANSACTION_setActive: Int = 11
    }


}
