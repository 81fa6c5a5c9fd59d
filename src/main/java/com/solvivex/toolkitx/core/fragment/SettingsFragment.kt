/*
 * Builds the settings screen from R.xml.preferences and wires its entries. The version entry is
 * filled with build and display details, and the ads entry gets one click action or is removed.
 * The applications category is filled from AppsRepository's LiveData, and share, rate, privacy and
 * version get ActionClickListener ids 0 to 3. A language listener is registered on the default
 * preferences unless the launching intent opts out. The setup code dereferences activity with !!,
 * so it expects the fragment to be attached.
 */
package com.solvivex.toolkitx.core.fragment

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceFragmentCompat
import com.solvivex.toolkitx.core.activity.SettingsActivity
import com.solvivex.toolkitx.core.activity.StandardActivity
import com.takisoft.preferencex.PreferenceCategory
import common.toolkit.shared.base.BillingSupport
import common.toolkit.shared.base.R
import common.app.toolkit.core.navigation.AppsRepository
import common.toolkit.shared.base.locale.LanguageChangeListener
import common.toolkit.shared.base.locale.LocaleInfo
import java.util.Locale

class SettingsFragment : PreferenceFragmentCompat() {


    /**
     * The listener is kept in a field because the default preferences do not hold a strong
     * reference to listeners, so an unreferenced one could stop receiving changes.
     */
    var languageChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(preferencesResId, rootKey)

        languageChangeListener = LanguageChangeListener(activity!!)
        val intent = activity!!.intent
        // The extra defaults to true, so the listener is registered unless the launching intent
        // passes false.
        if (intent.getBooleanExtra("OnLanguageChangeListener", true)) {
            PreferenceManager.getDefaultSharedPreferences(activity!!)
                .registerOnSharedPreferenceChangeListener(languageChangeListener)
        }

        var preference: Preference? = findPreference("version")
        val context = activity!!
        if (preference != null) {
            var versionSuffix = ""
            // version_suffix is looked up by name so the resource is optional; getIdentifier
            // returns 0 when it is absent, and the suffix stays empty.
            val identifier = context.resources.getIdentifier("version_suffix", "string", context.packageName)
            if (identifier != 0) {
                versionSuffix = context.getString(identifier)
            }
            val metrics = DisplayMetrics()
            context.windowManager.defaultDisplay.getMetrics(metrics)
            val density = context.resources.displayMetrics.density
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // The summary joins versionName and suffix, the locale description, then the
                // density and the screen size in dp, all truncated. For example, 1080x2340 px at
                // density 2.75 gives 2x392x850.
                preference.setSummary(
                    String.format(
                        Locale.getDefault(),
                        "%s%s %s, %dx%dx%d",
                        packageInfo.versionName,
                        versionSuffix,
                        LocaleInfo.describe(context.baseContext),
                        density.toInt(),
                        (metrics.widthPixels / density).toInt(),
                        (metrics.heightPixels / density).toInt()
                    )
                )
                preference.setTitle(getPackageVersionCode(context).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                // do nothing
            }
        }

        preference = findPreference("ads")
        setupAdPreference(preference)

        val category = findPreference<PreferenceCategory>("applications")
        if (category != null) {
            // With the fragment as lifecycle owner, the category is repopulated on each emission
            // while the fragment is started, and the observer is dropped when the fragment is
            // destroyed.
            AppsRepository.getInstance().apps.observe(this,
                Observer { list -> AppsRepository.populateCategory(activity!!, category, list) })
            // A load starts only when the hosting activity has a remote config; without one, only
            // the observer is set up.
            if ((activity as StandardActivity).remoteConfig != null) {
                val appsLink = (activity as StandardActivity).remoteConfig!!.getString("apps")
                AppsRepository.getInstance().load(activity!!, appsLink)
            }
        }

        preference = findPreference("share")
        if (preference != null) {
            preference.setOnPreferenceClickListener(ActionClickListener(0, this))
        }

        preference = findPreference("rate")
        if (preference != null) {
            preference.setOnPreferenceClickListener(ActionClickListener(1, this))
        }

        preference = findPreference("privacy")
        if (preference != null) {
            preference.setOnPreferenceClickListener(ActionClickListener(2, this))
        }

        preference = findPreference("version")
        if (preference != null) {
            preference.setOnPreferenceClickListener(ActionClickListener(3, this))
        }
    }

    val preferencesResId: Int
        get() = R.xml.preferences

    /**
     * The store route wins when adMob is true and a paid package name is set. The purchase route
     * also needs billing support, a billing processor on the activity and a non-empty SKU.
     * Otherwise the entry is removed, so with adMob false it is always removed.
     */
    fun setupAdPreference(preference: Preference?) {
        if (preference == null) {
            return
        }
        if (resources.getBoolean(R.bool.adMob)) {
            val packageNamePaid = getString(R.string.app_package_paid)
            if (packageNamePaid.length > 0) {
                preference.setOnPreferenceClickListener(AdClickListener(0, this))
                return
            }
        }
        if (activity != null && BillingSupport.isSupported(activity!!) &&
            (activity as SettingsActivity).billingProcessor != null && resources.getBoolean(R.bool.adMob)
        ) {
            val skuNoAds = getString(R.string.iap_noads)
            if (skuNoAds.length > 0) {
                preference.setOnPreferenceClickListener(AdClickListener(1, this))
                return
            }
        }
        // Prevent to show Ad Preference
        preferenceScreen.removePreference(preference)
    }

    companion object {
        /**
         * Falls back to 1 when the context or its package manager is null or the lookup fails.
         * From API 28 on, longVersionCode is used, which also carries versionCodeMajor in its
         * upper 32 bits; older releases widen the int versionCode.
         */
        internal fun getPackageVersionCode(context: Context?): Long {
            var versionCode: Long = 1

            if (context?.packageManager != null) {
                try {
                    val packageInfo: PackageInfo? = context.packageManager.getPackageInfo(context.packageName, 0)
                    if (packageInfo != null) {
                        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            packageInfo.versionCode.toLong()
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // ignore
                }

            }
            return versionCode
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A transparent drawable together with a zero height hides the dividers between
        // preferences.
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
    }
 }
