// Stand-in for Firebase Remote Config (not served here): answers from the defaults it is given;
// with no server, a fetch adds nothing and activate has nothing new to apply.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** The stand-in's settings: the default twelve-hour minimum fetch interval, no developer mode. */
    class Settings(val minimumFetchIntervalInSeconds: Long, val isDeveloperModeEnabled: Boolean)

    class Info(val configSettings: Settings)

    val info = Info(Settings(12 * 60 * 60L, false))

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> = Tasks.forResult(null)

    /** Stand-in only: the values a server would send to the next fetch (only a test sets them). */
    fun setServerValues(values: Map<String, String>) {
        fetched = values
    }

    fun activate(): Task<Boolean> {
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            FirebaseApp.getInstance()
            return instance ?: FirebaseRemoteConfig().also { instance = it }
        }
    }
}
