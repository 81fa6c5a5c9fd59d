package common.app.toolkit.core.wrapper

import android.content.Context
import android.content.ContextWrapper
import common.toolkit.shared.base.locale.LocaleHelper

/** A screen's base context in the language chosen in the settings. */
class BaseContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context): ContextWrapper = BaseContextWrapper(LocaleHelper.applyLocale(context))
    }
}
