/*
 * Keeps one process-wide SharedPreferences store, the private file op_sdk_prefs on the application
 * taken from ContextHolder. getInstance must not be called before ContextHolder holds the
 * application, or it throws IllegalStateException. Each setter writes through apply(), which
 * updates memory at once and saves to disk in the background.
 */
package com.game.opsdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's one SharedPreferences store, on the application set in [ContextHolder].
 */
class OpSPUtils private constructor(private val prefs: SharedPreferences) {

    val sharedPreferences: SharedPreferences get() = prefs
    fun getString(key: String, defValue: String? = null): String? = prefs.getString(key, defValue)
    /**
     * Under SharedPreferences, a null value removes the key.
     */
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun getInt(key: String, defValue: Int = 0): Int = prefs.getInt(key, defValue)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getLong(key: String, defValue: Long = 0L): Long = prefs.getLong(key, defValue)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    fun getBoolean(key: String, defValue: Boolean = false): Boolean = prefs.getBoolean(key, defValue)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun remove(key: String) = prefs.edit().remove(key).apply()
    fun contains(key: String): Boolean = prefs.contains(key)

    companion object {
        private const val PREFS_NAME = "op_sdk_prefs"

        // @Volatile lets the lock-free first read in getInstance see a fully built instance.
        @Volatile
        private var instance: OpSPUtils? = null

        fun getInstance(): OpSPUtils = instance ?: synchronized(this) {
            // Checked again under the lock, so two racing first calls create only one instance.
            instance ?: OpSPUtils(
                checkNotNull(ContextHolder.getApplication()) { "ContextHolder has no application" }
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
}
