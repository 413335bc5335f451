package com.galdalio.clash.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.galdalio.clash.app.MainApplication
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES of the backend protocol: AES/CBC/PKCS5Padding, key and IV are the UTF-8 bytes of the key
 * strings (16 characters, AES-128), cipher text travels as hex. encrypt/decrypt use the session key
 * MainApplication.KEY2 / IV2; RegisterEncrypt takes the register key and IV explicitly.
 */
object AESUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /**
     * A null input is encrypted as the empty string, which still yields one 16-byte padding block.
     */
    @JvmStatic
    fun encrypt(plain: String?): ByteArray =
        RegisterEncrypt(plain ?: "", MainApplication.KEY2, MainApplication.IV2)

    /** Hex cipher text (a whole response body) to plain text; null when it can't be decrypted. */
    @JvmStatic
    fun decrypt(text: String?): String? {
        return try {
            val cipher = cipher(Cipher.DECRYPT_MODE, MainApplication.KEY2, MainApplication.IV2)
            // A null, non-hex or wrongly padded input throws inside the try and ends up as null.
            String(cipher.doFinal(hexStrToByteArray(text!!.trim())), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns raw bytes; callers turn them into hex with byteArrayToHexStr. The key must be 16, 24
     * or 32 UTF-8 bytes and the IV exactly 16, or init throws.
     */
    @JvmStatic
    fun RegisterEncrypt(plain: String, key: String, iv: String): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun byteArrayToHexStr(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xff stops negative bytes from printing sign-extended: byte -1 becomes
            // "FF", not "FFFFFFFF".
            sb.append(String.format("%02X", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    @JvmStatic
    fun hexStrToByteArray(hex: String): ByteArray {
        // With odd length the last character is dropped; a non-hex pair throws
        // NumberFormatException. "FF" parses to 255 and is stored as byte -1.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * Digests (algorithm such as "SHA256") of the signing certificates of the package, each as
     * upper-case hex pairs joined by ':'. Empty when the package is unknown or unsigned.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @JvmStatic
    fun getSingInfo(context: Context, packageName: String, type: String): Array<String?>? {
        val signatures: Array<Signature>? = try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
                )
                val si = info.signingInfo
                // With a single signer the certificate history is used, so a rotated key yields
                // one digest per certificate in the history.
                val signers = when {
                    si == null -> null
                    si.hasMultipleSigners() -> si.apkContentsSigners
                    else -> si.signingCertificateHistory
                }
                // Falls back to the legacy signatures when signingInfo gives nothing.
                @Suppress("DEPRECATION")
                if (signers.isNullOrEmpty()) info.signatures else signers
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // An unknown package gives an empty array, never null.
        if (signatures == null) return arrayOf()
        val md = digest(type)
        return Array(signatures.size) { i ->
            val bytes = md.digest(signatures[i].toByteArray())
            // Each digest reads like "AB:01:FF:...", two hex digits per byte.
            byteArrayToHexStr(bytes).chunked(2).joinToString(":")
        }
    }

    private fun digest(type: String): MessageDigest = try {
        MessageDigest.getInstance(type)
    } catch (e: Exception) {
        // Retries with a hyphen, "SHA256" becoming "SHA-256"; the lookahead leaves "SHA-1"
        // untouched. If both names fail, the exception propagates.
        MessageDigest.getInstance(type.replace(Regex("^SHA(?!-)"), "SHA-"))
    }

    private fun cipher(mode: Int, key: String, iv: String): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            mode,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        )
        return cipher
    }
}
