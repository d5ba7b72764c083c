// Stand-in for Firebase's app registry (FirebaseApp) and its `Firebase` entry object: initializeApp
// makes the default app once; getInstance throws IllegalStateException until it exists.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context, val name: String) {
    companion object {
        /** Every app made, in order. */
        @JvmField val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getInstance(): FirebaseApp = apps.firstOrNull()
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? =
            apps.firstOrNull() ?: FirebaseApp(context.applicationContext, "[DEFAULT]").also { apps += it }

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = apps.toList()
    }
}

object Firebase
