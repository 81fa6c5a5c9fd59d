package common.toolkit.shared.base.locale

import android.app.Activity
import android.content.SharedPreferences

/** Applies a new language and recreates the screen so that it shows in that language. */
class LanguageChangeListener(private val activity: Activity) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == LocaleHelper.KEY_LANGUAGE) {
            LocaleHelper.applyLocale(activity.applicationContext)
            activity.recreate()
        }
    }
}
