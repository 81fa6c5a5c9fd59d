/*
 * Downloads the list of other apps on a background thread and publishes it through apps. The
 * companion holds one shared instance and renders a list into either a preference category or a
 * menu item's submenu. Each rendered entry opens its store page through MenuActions.openStore, and
 * both renderers hide their container when the list is empty.
 */
package common.app.toolkit.core.navigation

import android.app.Activity
import android.content.Context
import android.view.MenuItem
import androidx.lifecycle.MutableLiveData
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import org.json.JSONArray
import timber.log.Timber
import java.net.URL
import kotlin.concurrent.thread

/**
 * The maker's other apps, read from the JSON list (name, package) behind the remote config's
 * "apps" link; each entry opens its store page.
 */
class AppsRepository {
    data class App(val name: String, val packageName: String)

    val apps = MutableLiveData<List<App>>()

    fun load(context: Context, link: String?) {
        /**
         * A null or blank link skips the download, leaving apps unchanged.
         */
        if (link.isNullOrBlank()) {
            return
        }
        /**
         * Each call starts a new thread for the network read; postValue hands the result to the
         * main thread.
         */
        thread {
            try {
                val json = JSONArray(URL(link).readText())
                // Each entry needs both a name and a package string, and any missing key throws.
                // The running app itself is filtered out by package name.
                apps.postValue((0 until json.length()).map { json.getJSONObject(it) }
                    .map { App(it.getString("name"), it.getString("package")) }
                    .filter { it.packageName != context.packageName })
            } catch (ex: Exception) {
                // A failed download or parse drops the whole list and leaves apps unchanged.
                Timber.w(ex, "can't load the apps from %s", link)
            }
        }
    }

    companion object {
        private val instance = AppsRepository()

        fun getInstance() = instance

        fun populateCategory(activity: Activity, category: PreferenceCategory, list: List<App>) {
            // Clears the category first, so repeated calls do not duplicate entries.
            category.removeAll()
            for (app in list) {
                val preference = Preference(activity)
                preference.title = app.name
                preference.summary = app.packageName
                preference.setOnPreferenceClickListener {
                    MenuActions.openStore(activity, app.packageName, "from settings")
                }
                category.addPreference(preference)
            }
            // Hides the whole category when no other app is listed.
            category.isVisible = list.isNotEmpty()
        }

        fun fillMenu(activity: Activity, item: MenuItem, list: List<App>) {
            // The item must have a submenu, or !! throws; clearing it first avoids duplicates on
            // refill.
            item.subMenu!!.clear()
            for (app in list) {
                // The listener returns openStore's true, which marks the click as handled.
                item.subMenu!!.add(app.name).setOnMenuItemClickListener {
                    MenuActions.openStore(activity, app.packageName, "from menu")
                }
            }
            item.isVisible = list.isNotEmpty()
        }
    }
}
