package common.toolkit.shared.base.locale

import android.content.Context
import androidx.core.os.ConfigurationCompat

object LocaleInfo {
    /** The locale that the context's resources use, such as "de_DE". */
    fun describe(context: Context): String = ConfigurationCompat.getLocales(context.resources.configuration)[0].toString()
}
