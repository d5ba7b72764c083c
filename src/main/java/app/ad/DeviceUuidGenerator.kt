/*
 * Builds a device identifier by joining the package name, the Android ID and the install time with
 * underscores, then hashing that string to hex. generateUuid collects the Android ID through
 * getAndroidId and the install time through getInstallTime, then passes the joined string to
 * sha256Hex. If any step throws, it returns a random UUID with the dashes removed. Each instance
 * caches its install time in an AtomicReference. The fallback ID is held lazily in the companion,
 * so every instance in the process shares it.
 */
package app.ad

import android.content.Context
import android.content.pm.PackageInfo
import android.provider.Settings
import android.text.TextUtils
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

internal class DeviceUuidGenerator(private val context: Context) {

    /**
     * Holds the install time once it is first looked up, whether it came from package info or from
     * the clock, so later calls on this instance return the same string.
     */
    private val cachedInstallTime = AtomicReference<String?>(null)

    /**
     * The same inputs always give the same hash, so "pkg_0123456789abcdef_123" yields one fixed
     * 32-character string on every call.
     */
    fun generateUuid(): String {
        return try {
            val packageName = context.packageName
            val androidId = getAndroidId()
            val installTime = getInstallTime()

            val rawData = "${packageName}_${androidId}_${installTime}"

            sha256Hex(rawData)
        } catch (e: Exception) {
            // A random UUID is used here, so each failing call returns a different value.
            UUID.randomUUID().toString().replace("-", "")
        }
    }

    private fun getAndroidId(): String {
        // Settings returning null maps to "unknown_android_id", and a thrown exception maps to
        // "error_android_id". The checks below reject both of these.
        val rawAndroidId = try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown_android_id"
        } catch (e: Exception) {
            "error_android_id"
        }

        return try {
            // Placeholder strings, a fixed known value, and anything other than 16 hex chars are
            // rejected. The fallback holds the time of its first use, so the resulting UUID stays
            // the same for the life of the process.
            val isValidAndroidId = when {
                TextUtils.isEmpty(rawAndroidId) -> false
                rawAndroidId == "unknown_android_id" -> false
                rawAndroidId == "error_android_id" -> false
                rawAndroidId == "null_android_id" -> false
                rawAndroidId == "9774d56d682e549c" -> false
                // This length check runs before the regex, so a 16-character string with any
                // non-hex character still fails on the next line.
                rawAndroidId.length != 16 -> false
                !rawAndroidId.matches(Regex("[0-9a-fA-F]+")) -> false
                else -> true
            }
            if (isValidAndroidId) rawAndroidId else fallbackId()
        } catch (e: Exception) {
            fallbackId()
        }
    }

    private fun getInstallTime(): String {
        // A cached value returns at once, without asking the package manager again.
        cachedInstallTime.get()?.let { return it }
        return try {
            val packageInfo: PackageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.firstInstallTime.toString().also {
                cachedInstallTime.set(it)
            }
        } catch (e: Exception) {
            // If package info can't be read, the current time is cached instead. The ID then stays
            // stable for this instance but may differ in another one.
            System.currentTimeMillis().toString().also {
                cachedInstallTime.set(it)
            }
        }
    }

    companion object {
        private fun sha256Hex(input: String): String {
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
                // Each byte becomes two hex characters. The 0xff mask turns a byte of -1 into "ff"
                // rather than "ffffffff", and single digits get a leading zero, so 0x0a becomes
                // "0a".
                val hexString = StringBuilder(hashBytes.size * 2)
                for (b in hashBytes) {
                    val hex = Integer.toHexString(0xff and b.toInt())
                    if (hex.length == 1) {
                        hexString.append('0')
                    }
                    hexString.append(hex)
                }
                // Keeps the first 32 of the 64 hex characters, which is the first 16 bytes of the
                // SHA-256 digest.
                hexString.substring(0, 32)
            } catch (e: Exception) {
                try {
                    val digest = MessageDigest.getInstance("MD5")
                    val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
                    val hexString = StringBuilder()
                    for (hashByte in hashBytes) {
                        val hex = Integer.toHexString(0xff and hashByte.toInt())
                        if (hex.length == 1) {
                            hexString.append('0')
                        }
                        hexString.append(hex)
                    }
                    // An MD5 digest is 16 bytes, so it gives 32 characters untrimmed, the same
                    // length as the SHA-256 path.
                    hexString.toString()
                } catch (md5Error: Exception) {
                    UUID.randomUUID().toString().replace("-", "")
                }
            }
        }

        /**
         * Set once per process on first use; because it lives in the companion, all instances
         * share it.
         */
        private val fallbackIdValue: String by lazy { "fb_${System.currentTimeMillis()}" }

        private fun fallbackId(): String {
            return fallbackIdValue
        }
    }
}
