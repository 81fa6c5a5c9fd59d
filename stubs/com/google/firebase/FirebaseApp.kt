// Stand-in for Firebase's FirebaseApp (Firebase is not served here): one default app per process.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            if (instance == null) {
                instance = FirebaseApp(context.applicationContext)
            }
            return instance
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = instance ?: throw IllegalStateException("Default FirebaseApp is not initialized")
    }
}
