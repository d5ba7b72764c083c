/*
 * Collects device and install facts from Android system services, Build constants, the default
 * Locale and the app's own package info, and holds two process-wide ids that are set from outside.
 * Most getters fall back to an empty string, zero or a fixed label instead of throwing.
 * getFormattedDeviceInfo gathers many of these facts into one map for reporting.
 */
package com.game.opsdk.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebSettings
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * Device and install facts that the SDK reports and matches A/B conditions against.
 */
object DeviceUtils {

    /**
     * The JvmName annotations rename the property accessors to uuidValue, so they do not clash on
     * the JVM with the explicit getUuid and setUuid below.
     */
    @get:JvmName("uuidValue")
    @set:JvmName("uuidValue")
    @Volatile
    var uuid: String = ""

    @Volatile
    private var oaid: String? = null

    fun getUuid(): String = uuid

    fun setUuid(value: String) {
        uuid = value
    }

    fun getOaidGlobal(): String? = oaid

    fun setOaidGlobal(value: String?) {
        oaid = value
    }

    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    fun getVersionName(context: Context): String =
        packageInfo(context)?.versionName.orEmpty()

    /** The versionCode the app had when it was first installed; the current one stands in for it. */
    fun getInstallVersionCode(context: Context): String =
        packageInfo(context)?.longVersionCode?.toString().orEmpty()

    fun getOsVersion(): String = Build.VERSION.RELEASE.orEmpty()

    fun getDeviceCountry(): String = Locale.getDefault().country.orEmpty()

    fun getLanguage(): String = Locale.getDefault().language.orEmpty()

    /** Total RAM in MB. */
    fun getMemorySize(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0L
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // totalMem is in bytes, and the division truncates; for example, 3,221,225,472 bytes gives
        // 3072.
        return info.totalMem / (1024L * 1024L)
    }

    fun getDeviceCategory(context: Context): String {
        // Masks out the size bits of screenLayout. Large and xlarge screens report tablet; small,
        // normal and undefined report phone.
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
    }

    /** First install time in ms. */
    fun getActivateTime(context: Context): Long = packageInfo(context)?.firstInstallTime ?: 0L

    fun getInstallDays(context: Context): Int {
        val first = getActivateTime(context)
        // A missing install time gives 0. Otherwise whole days are truncated, so 47 hours after
        // install gives 1.
        if (first <= 0L) return 0
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - first).toInt()
    }

    fun getResolution(context: Context): String {
        val dm = context.resources.displayMetrics
        return "${dm.widthPixels}x${dm.heightPixels}"
    }

    fun getNetworkStatus(context: Context): String {
        // Falls back to unknown when the service is missing and to disconnected when the active
        // network has no capabilities. Wifi is checked first, and transports other than wifi and
        // cellular report other.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "disconnected"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    fun getWebViewVersion(context: Context): String = try {
        // Takes the text between the "Chrome/" marker and the next space in the default user
        // agent. Without the marker the result is empty, and any Throwable also gives an empty
        // string.
        WebSettings.getDefaultUserAgent(context).substringAfter("Chrome/", "").substringBefore(" ")
    } catch (e: Throwable) {
        ""
    }

    fun isEmulator(context: Context): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") ||
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")

    /**
     * True if the build tags contain test-keys. The su file checks run only when checkFiles is
     * set, and any one file being present is enough.
     */
    fun isRooted(context: Context, checkFiles: Boolean): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            (checkFiles && listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() })

    fun getFormattedDeviceInfo(context: Context): Map<String, Any?> {
        val dm = context.resources.displayMetrics
        // Computes the diagonal from pixels divided by dpi on each axis; for example, 1080 and
        // 2400 pixels at 420 dpi give about 6.27.
        val inch = sqrt(
            Math.pow(dm.widthPixels / dm.xdpi.toDouble(), 2.0) + Math.pow(dm.heightPixels / dm.ydpi.toDouble(), 2.0)
        )
        // rawOffset ignores daylight saving, so UTC+8 gives 28800 all year; memory is narrowed
        // from Long to Int megabytes.
        return mapOf(
            "platform" to "android",
            "os_version" to getOsVersion(),
            "resolution" to getResolution(context),
            "inch" to inch,
            "memory" to getMemorySize(context).toInt(),
            "cpu_cores" to Runtime.getRuntime().availableProcessors(),
            "device_category" to getDeviceCategory(context),
            "network_status" to getNetworkStatus(context),
            "time_zone_offset_seconds" to TimeZone.getDefault().rawOffset / 1000,
            "language" to getLanguage(),
            "device_manufacturer" to Build.MANUFACTURER.orEmpty(),
            "device_brand_name" to Build.BRAND.orEmpty(),
            "device_model_name" to Build.MODEL.orEmpty(),
            "android_id" to getAndroidId(context),
            "user_agent" to System.getProperty("http.agent").orEmpty(),
        )
    }

    fun openAppInGooglePlay(context: Context) {
        // Tries the store app through the market URI first and opens the web page only if that
        // start throws. NEW_TASK lets a non-Activity context start it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Flags 0 requests basic PackageInfo. NameNotFoundException becomes null, so callers fall back
     * to an empty string or zero.
     */
    private fun packageInfo(context: Context) = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
