/*
 * Keeps one shared object per process that reads and clears the device UUID through a
 * DeviceUuidProvider. getInstance uses double-checked locking on the companion, so concurrent
 * first calls still build a single instance, and it stores only the application context.
 */
package com.game.opsdk.uuid

import android.content.Context
import app.abtest.DeviceUuidProvider

class OPUUIDManager private constructor(context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: OPUUIDManager? = null
        
        fun getInstance(context: Context): OPUUIDManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OPUUIDManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val uuidStore = DeviceUuidProvider(context)
   
    /**
     * 获取当前设备 UUID。
     */
    fun getUUID(): String = uuidStore.getUuid()

    /**
     * 清除已保存的设备 UUID。
     */
    fun clearModernUUID() {
        uuidStore.storage.clearUuid()
    }
}
