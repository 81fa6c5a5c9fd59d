/*
 * Maps menu item ids to actions. handleMenuItem returns true for the ids it knows and false
 * otherwise, so callers can fall back to their own handling. start wraps startActivity and only
 * logs when no app can take the intent; openStore tries the market link before the web page. The
 * fish items take their data from the extras intent: its "name" feeds the photo search, and its
 * extras go to the details app along with the chosen page.
 */
package common.app.toolkit.core.navigation

import android.app.Activity
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.solvivex.toolkitx.core.activity.SettingsActivity
import com.solvivex.toolkitx.maps.LocationManager
import common.app.toolkit.core.R
import timber.log.Timber

/** What the menu, drawer, settings and link items do, by item id. */
object MenuActions {
    const val DETAILS_ACTION = "com.MpFish.FishPlanet.Fish.Details"
    const val EXTRA_PAGE = "page"

    /**
     * extras defaults to an empty intent; the details items add EXTRA_PAGE to it in place.
     */
    fun handleMenuItem(context: Context, itemId: Int, origin: String, extras: Intent = Intent()): Boolean {
        Timber.d("menu action %d %s", itemId, origin)
        val packageName = context.packageName
        when (itemId) {
            // The chooser lets the user pick the app that sends the share text, which is formatted
            // with the package name.
            R.id.app_menu_share -> start(context, Intent.createChooser(Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.text_share_message, packageName)), null))
            R.id.app_menu_rate -> openStore(context, packageName, origin)
            R.id.app_menu_privacy -> start(context, Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_url, packageName))))
            R.id.app_menu_version -> start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            R.id.app_menu_settings -> start(context, SettingsActivity.createPreferenceIntent(packageName))
            // context must be an Activity here because of the cast.
            R.id.app_menu_map -> LocationManager.open(context as Activity, null)
            R.id.actions_fish_photos -> start(context, Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra(SearchManager.QUERY, "${extras.getStringExtra("name")} fish photos"))
            // Both ids open the same details app; only the page extra differs, "names" or
            // "details".
            R.id.actions_fish_details, R.id.actions_fish_names -> openDetails(context, extras
                .putExtra(EXTRA_PAGE, if (itemId == R.id.actions_fish_names) "names" else "details"), origin)
            else -> return false
        }
        return true
    }

    /**
     * Always returns true, so it can serve as a click-handled result. The web fallback goes
     * through start, so with no app for the page it only logs.
     */
    fun openStore(context: Context, packageName: String, origin: String?): Boolean {
        Timber.d("store page of %s %s", packageName, origin)
        try {
            // Called directly, not through start, so ActivityNotFoundException reaches the catch
            // below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (ex: ActivityNotFoundException) {
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        return true
    }

    /** Opens the fish details app on the extras' fish, or its store page when it is not installed. */
    private fun openDetails(context: Context, extras: Intent, origin: String) {
        val intent = Intent(DETAILS_ACTION).putExtras(extras)
        // A null result means no installed app handles DETAILS_ACTION, so the store page of
        // app_package_details opens instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            openStore(context, context.getString(R.string.app_package_details), origin)
        }
    }

    /** Starts the installed app, or opens its store page. */
    fun openApp(context: Context, packageName: String, origin: String?): Boolean {
        // A null launch intent means no launchable app has that package; openStore then supplies
        // the return value.
        val launch = context.packageManager.getLaunchIntentForPackage(packageName) ?: return openStore(context, packageName, origin)
        context.startActivity(launch)
        return true
    }

    /**
     * Logs instead of throwing when no activity matches the intent.
     */
    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Timber.w(ex, "no activity for %s", intent)
        }
    }
}
