/*
 * Keeps the profile index, the per-profile files, the engine and ServiceStore in step. Every index
 * change goes through edit, which holds one Mutex shared by all instances, reloads profiles.json,
 * lets a block change the list and writes it back; queries read the file without the lock. fetch
 * runs download, Clash.verify and the config.yaml write, then marks the profile imported through
 * edit. It hands the profile to loadActive only if it is still active. loadActive is the only path
 * here that loads a configuration into the engine and fills ServiceStore.nodes.
 */
package com.pelvarel.vpn.service

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.common.util.sendBroadcastSelf
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.store.ServiceStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Profiles kept in the app's files: an index (filesDir/profiles/profiles.json, in creation
 * order) and each fetched configuration in filesDir/profiles/<uuid>/config.yaml. The active
 * profile's uuid is kept in ServiceStore.
 *
 * A fetch (commit or update) downloads the profile's source, has the engine verify it, stores it
 * and reports each step through FetchStatus; a failure is reported (FetchStatus Failed and
 * ACTION_PROFILE_UPDATE_FAILED), not thrown. When the active profile is fetched or an imported
 * profile is activated, it is loaded into the engine and its proxy groups are published to
 * ServiceStore.nodes, followed by ACTION_NODE_LIST.
 */
class ProfileManager(private val context: Context) : IProfileManager {
    private val store = ServiceStore(context)

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        val uuid = UUID.randomUUID()
        // A new profile starts with interval 0, imported false and updatedAt 0. activeConfigFile
        // returns null for it until a fetch succeeds.
        edit { it.add(Profile(uuid, name, type, source, 0, false, 0)) }
        Log.d("Profile created: $name ($uuid)")
        return uuid
    }

    override suspend fun clone(uuid: UUID): UUID {
        val copy = UUID.randomUUID()
        edit { list ->
            val profile = list.firstOrNull { it.uuid == uuid } ?: throw IllegalArgumentException("profile $uuid not found")
            val config = configFile(context, uuid)
            // The copy keeps the imported flag, so the config file is copied with it; a
            // never-fetched profile has no file to copy.
            if (config.exists()) {
                config.copyTo(configFile(context, copy), overwrite = true)
            }
            // The copy keeps the same name; nothing here makes names unique.
            list.add(profile.copy(uuid = copy))
        }
        return copy
    }

    override suspend fun commit(uuid: UUID, callback: IFetchObserver?) {
        fetch(requireProfile(uuid), callback)
    }

    /** Drops a profile that was never fetched; a fetched one stays as it is. */
    override suspend fun release(uuid: UUID) {
        // removeAll returns true only when a never-fetched profile with this uuid was listed. Only
        // then is its directory deleted, so a fetched profile or an unknown uuid keeps its files.
        val dropped = edit { list -> list.removeAll { it.uuid == uuid && !it.imported } }
        if (dropped) profileDir(context, uuid).deleteRecursively()
    }

    override suspend fun delete(uuid: UUID) {
        edit { list -> list.removeAll { it.uuid == uuid } }
        // The directory is removed even when the uuid was not in the index.
        profileDir(context, uuid).deleteRecursively()
        // The active uuid is cleared, and ACTION_PROFILE_CHANGED sent, only when the deleted
        // profile was the active one.
        if (store.activeProfile == uuid.toString()) {
            store.activeProfile = null
            context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED))
        }
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        edit { list ->
            val index = list.indexOfFirst { it.uuid == uuid }
            require(index >= 0) { "profile $uuid not found" }
            // Only name, source and interval change; imported and the stored config stay, so a new
            // source takes effect on the next commit or update.
            list[index] = list[index].copy(name = name, source = source, interval = interval)
        }
    }

    override suspend fun update(uuid: UUID) {
        // Works like commit without progress reports; a failure still arrives as
        // ACTION_PROFILE_UPDATE_FAILED.
        fetch(requireProfile(uuid), null)
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? = read().firstOrNull { it.uuid == uuid }

    override suspend fun queryAll(): List<Profile> = read()

    override suspend fun queryActive(): Profile? {
        // The stored uuid may name a profile that was removed from the index; then the lookup
        // below gives null.
        val active = store.activeProfile ?: return null
        return read().firstOrNull { it.uuid.toString() == active }
    }

    /** A profile not fetched yet may be activated too; it is loaded once its fetch succeeds. */
    override suspend fun setActive(profile: Profile) {
        // Looks the profile up again from the index, so the imported flag of the caller's copy is
        // ignored, and an unknown uuid throws before anything changes.
        val stored = requireProfile(profile.uuid)
        store.activeProfile = stored.uuid.toString()
        context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED))
        // A never-fetched profile has no config.yaml yet; fetch loads it later if it is still
        // active when its fetch succeeds.
        if (stored.imported) {
            loadActive(stored)
        }
    }

    private suspend fun requireProfile(uuid: UUID): Profile =
        queryByUUID(uuid) ?: throw IllegalArgumentException("profile $uuid not found")

    private suspend fun fetch(profile: Profile, callback: IFetchObserver?) {
        val name = profile.name
        try {
            // Progress runs 0 of 2 while downloading, 1 of 2 while verifying and 2 of 2 on
            // Completed; Failed reports 0 of 2 with the reason as its only argument.
            callback?.updateStatus(FetchStatus(FetchStatus.Action.FetchConfiguration, listOf(name), 0, 2))
            val text = download(profile.source)

            callback?.updateStatus(FetchStatus(FetchStatus.Action.Verifying, listOf(name), 1, 2))
            // Verification comes before the write, so a rejected text leaves the previous
            // config.yaml in place.
            Clash.verify(text)

            withContext(Dispatchers.IO) {
                val file = configFile(context, profile.uuid)
                // A profile fetched for the first time has no directory yet.
                file.parentFile?.mkdirs()
                file.writeText(text)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends; every other exception becomes
            // a reported failure, and fetch returns normally.
            throw e
        } catch (e: Exception) {
            // For example, a 404 from download gives the reason "HTTP 404", which reaches both the
            // callback and EXTRA_FAIL_REASON.
            val reason = e.message ?: e.toString()
            Log.w("Profile fetch failed: $name: $reason", e)
            callback?.updateStatus(FetchStatus(FetchStatus.Action.Failed, listOf(reason), 0, 2))
            context.sendBroadcastSelf(
                Intent(Intents.ACTION_PROFILE_UPDATE_FAILED)
                    .putExtra(Intents.EXTRA_UUID, profile.uuid.toString())
                    .putExtra(Intents.EXTRA_FAIL_REASON, reason)
            )
            return
        }

        // Stays null when the profile left the index during the download; Completed is still
        // reported, but nothing is loaded.
        var fetched: Profile? = null
        edit { list ->
            val index = list.indexOfFirst { it.uuid == profile.uuid }
            if (index >= 0) {
                // Stamps updatedAt with the wall-clock time in ms.
                list[index] = list[index].copy(imported = true, updatedAt = System.currentTimeMillis())
                fetched = list[index]
            }
        }
        callback?.updateStatus(FetchStatus(FetchStatus.Action.Completed, listOf(name), 2, 2))
        context.sendBroadcastSelf(
            Intent(Intents.ACTION_PROFILE_UPDATE_COMPLETED).putExtra(Intents.EXTRA_UUID, profile.uuid.toString())
        )
        // Only the active profile is reloaded; fetching an inactive one just refreshes its file.
        fetched?.let {
            if (store.activeProfile == it.uuid.toString()) loadActive(it)
        }
    }

    private suspend fun download(source: String): String = withContext(Dispatchers.IO) {
        // A blank source throws here, and fetch turns it into a Failed report.
        require(source.isNotBlank()) { "profile has no source" }
        val request = Request.Builder().url(source).header("User-Agent", "clash").get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.body?.string() ?: throw IllegalStateException("empty response")
        }
    }

    /** Loads the active profile into the engine and publishes its proxy groups. */
    private fun loadActive(profile: Profile) {
        try {
            // A failed load is only logged: no broadcast goes out, and ServiceStore.nodes keeps
            // the groups it held before.
            Clash.load(configFile(context, profile.uuid))
        } catch (e: Exception) {
            Log.w("Profile load failed: ${profile.name}", e)
            return
        }
        context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED))

        val groups = JsonArray()
        // The GLOBAL group is left out; passing false keeps groups that are not selectable.
        Clash.queryGroupNames(false).filter { it != Clash.GLOBAL }.forEach { name ->
            val group = Clash.queryGroup(name, ProxySort.Default)
            val proxies = JsonArray()
            group.proxies.forEach { proxies.add(it.name) }
            val item = JsonObject()
            item.addProperty("name", name)
            item.addProperty("type", group.type)
            item.add("proxies", proxies)
            // Each group is added as its JSON text rather than as an object, so nodes is an array
            // of strings that a reader must parse a second time.
            groups.add(item.toString())
        }
        val nodes = groups.toString()
        // Stored before the broadcast, so a receiver that reads ServiceStore.nodes sees the same
        // list as the extra.
        store.nodes = nodes
        context.sendBroadcastSelf(Intent(Intents.ACTION_NODE_LIST).putExtra(Intents.EXTRA_NODE_LIST, nodes))
        Log.d("Profile loaded: ${profile.name}, ${groups.size()} groups")
    }

    private suspend fun read(): List<Profile> = withContext(Dispatchers.IO) { load(context) }

    /**
     * The Mutex keeps load, change and write of one edit from interleaving with another in this
     * process, so no edit loses another's change. The block is a plain lambda and cannot suspend
     * while the lock is held.
     */
    private suspend fun <T> edit(block: (MutableList<Profile>) -> T): T = lock.withLock {
        withContext(Dispatchers.IO) {
            val list = load(context).toMutableList()
            // If the block throws, nothing is written and the old index stays.
            val result = block(list)
            // Written aside and renamed, so a reader never sees a half-written index.
            val file = indexFile(context)
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeText(gson.toJson(list))
            // A failed rename throws, so the caller never gets the block's result for an index
            // that was not replaced.
            if (!temp.renameTo(file)) throw IllegalStateException("cannot write ${file.path}")
            result
        }
    }

    companion object {
        /**
         * The lock lives in the companion, so edits from different ProfileManager instances are
         * serialised too.
         */
        private val lock = Mutex()
        private val gson = Gson()
        /**
         * One client serves all downloads, with 15 s to connect and 30 s per read.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        private fun profilesDir(context: Context) = File(context.filesDir, "profiles")

        private fun indexFile(context: Context) = File(profilesDir(context), "profiles.json")

        private fun profileDir(context: Context, uuid: UUID) = File(profilesDir(context), uuid.toString())

        private fun configFile(context: Context, uuid: UUID) = File(profileDir(context, uuid), "config.yaml")

        private fun load(context: Context): List<Profile> {
            val file = indexFile(context)
            if (!file.exists()) return emptyList()
            // Gson gives null for an empty file, which reads as an empty list.
            return gson.fromJson<List<Profile>>(file.readText(), object : TypeToken<List<Profile>>() {}.type)
                ?: emptyList()
        }

        /** The configuration of the active profile, or null when none is active and fetched. */
        fun activeConfigFile(context: Context): File? {
            // Reads the index without the lock and opens its own ServiceStore, so it needs no
            // ProfileManager instance.
            val active = ServiceStore(context).activeProfile ?: return null
            val profile = load(context).firstOrNull { it.uuid.toString() == active }
            if (profile == null || !profile.imported) return null
            // Null as well when the profile is marked imported but its file is gone.
            return configFile(context, profile.uuid).takeIf { it.exists() }
        }
    }
}
