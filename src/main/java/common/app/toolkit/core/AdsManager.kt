package common.app.toolkit.core

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.toolkit.lib.core.Ads

/**
 * Ads are on when the build has adMob and the user has not bought the no-ads item ("purchaser").
 * adFactor is the share of screens, in percent, that show an interstitial.
 */
object AdsManager {
    var adFactor = 0
    private var credit = 0
    private var forced = false

    fun isEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.adMob) &&
            !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("purchaser", false)

    fun forceNextAd() {
        forced = true
    }

    fun selectAdUnitId(primary: String?, fallback: String): String = if (primary.isNullOrBlank()) fallback else primary

    /** Counts a screen: shows the loaded interstitial when forced or when the screens' share is due. */
    fun processAd(activity: Activity, remoteConfig: FirebaseRemoteConfig?) {
        credit += adFactor
        val ad = Ads.interstitialAd
        if (ad != null && ad.isLoaded && (forced || credit >= 100)) {
            forced = false
            credit = 0
            ad.show()
        }
        if (ad == null || !ad.isLoaded) {
            Ads.interstitialAd = InterstitialAd(activity.applicationContext).apply {
                adUnitId = selectAdUnitId(remoteConfig?.getString("${activity.packageName}.interstitial"), TEST_INTERSTITIAL)
                loadAd(AdRequest.Builder().build())
            }
        }
    }

    private const val TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
}
