/*
 * Reads the "language" preference and applies it. An empty or missing value resets the default
 * locale to the system's first locale and returns the context unchanged. Any other tag becomes the
 * default locale and is returned inside a new configuration context.
 */
package common.toolkit.shared.base.locale

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import androidx.preference.PreferenceManager
import java.util.Locale

/** The language chosen in the settings ("language"; empty follows the system). */
object LocaleHelper {
    const val KEY_LANGUAGE = "language"

    fun applyLocale(context: Context): Context {
        val language = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "")
        if (language.isNullOrEmpty()) {
            Locale.setDefault(ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!)
            return context
        }
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        // The copy lets setLocale change only the new context's configuration, not the one the
        // passed context's resources hold.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
