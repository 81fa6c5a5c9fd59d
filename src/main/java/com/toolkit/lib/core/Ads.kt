package com.toolkit.lib.core

import com.google.android.gms.ads.InterstitialAd

/** The interstitial that AdsManager keeps loaded for the next screen. */
object Ads {
    var interstitialAd: InterstitialAd? = null
}
