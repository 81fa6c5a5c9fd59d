package common.toolkit.shared.base.locale

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences

/**
 * Applies a new language and relaunches the launcher activity with "localeChanged", the way the
 * night-mode switch relaunches it, so that the screens already open follow the language.
 */
class LanguageChangeListener(private val activity: Activity) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == LocaleHelper.KEY_LANGUAGE) {
            LocaleHelper.applyLocale(activity.applicationContext)
            val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent.putExtra("localeChanged", true))
            } else {
                activity.recreate()
            }
        }
    }
}
