package common.app.toolkit.core

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import timber.log.Timber

/** Shows the banner once an ad is loaded and hides it again when loading fails. */
class BannerAdListener(private val adView: AdView) : AdListener() {
    override fun onAdLoaded() {
        adView.visibility = View.VISIBLE
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        Timber.w("banner %s failed to load: %d", adView.adUnitId, errorCode)
        adView.visibility = View.GONE
    }
}
