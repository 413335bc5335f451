package com.pelvarel.vpn.service.sideload

import android.content.Context
import android.content.pm.PackageManager
import com.pelvarel.vpn.common.constants.Metadata
import com.pelvarel.vpn.common.log.Log
import java.io.IOException

@Throws(IOException::class)
fun Context.readGeoipDatabaseFrom(packageName: String): ByteArray? =
    try {
        val appInfo =
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA,
            )
        // A null return here skips the catch, so a package without meta-data or without this key
        // yields null quietly, with no warning logged.
        val geoPath =
            appInfo.metaData?.getString(Metadata.GEOIP_FILE_NAME)
                ?: return null

        // Flags 0 gives a resources-only context for reading another package's assets; no code
        // from it is loaded.
        val targetContext = createPackageContext(packageName, 0)
        targetContext.resources.assets.open(geoPath).use { stream ->
            stream.readBytes()
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // Only a missing package is caught; an unreadable asset still throws IOException to the
        // caller.
        Log.w("Sideload geoip: $packageName not found", e)
        null
    }
