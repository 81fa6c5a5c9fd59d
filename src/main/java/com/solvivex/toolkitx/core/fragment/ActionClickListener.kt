package com.solvivex.toolkitx.core.fragment

import androidx.preference.Preference
import common.toolkit.shared.base.R
import common.app.toolkit.core.navigation.MenuActions

/**
 * id 0 is share, 1 is rate, 2 is privacy and 3 is version; any other id throws. The fragment must
 * still be attached to an activity. The result of handleMenuItem becomes the click result.
 */
class ActionClickListener
constructor(private val id: Int, private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        return when (id) {
            0 -> MenuActions.handleMenuItem(
                fragment.activity!!,
                R.id.app_menu_share,
                "from Settings Activity"
            )
            1 -> MenuActions.handleMenuItem(
                fragment.activity!!,
                R.id.app_menu_rate,
                "from Settings Activity"
            )
            2 -> MenuActions.handleMenuItem(
                fragment.activity!!,
                R.id.app_menu_privacy,
                "from Settings Activity"
            )
            3 -> MenuActions.handleMenuItem(
                fragment.activity!!,
                R.id.app_menu_version,
                "from Settings Activity"
            )
            else -> throw NullPointerException()
        }
    }

}
