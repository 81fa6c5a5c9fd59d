// Stand-in for Google Mobile Ads (AdMob is useless without its service): no network; a requested
// ad "loads" at once, empty, so the app's ad flow runs.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val SMART_BANNER = AdSize(-1, -2)
    }
}

class AdRequest private constructor(val testDevices: Set<String>) {
    class Builder {
        private val testDevices = mutableSetOf<String>()

        fun addTestDevice(deviceId: String) = apply { testDevices.add(deviceId) }

        fun build() = AdRequest(testDevices)
    }
}

object MobileAds {
    var initialized = false
        private set
    var appVolume = 1f
        private set

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }

    @JvmStatic
    fun setAppVolume(volume: Float) {
        appVolume = volume
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        post { adListener?.onAdLoaded() }
    }
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var shown = 0
        private set

    /**
     * Reports loaded at once inside this call with no network, unlike the real ad, which loads
     * asynchronously and can fail.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    /**
     * Calls onAdOpened then onAdClosed straight away, unlike the real ad, which stays on screen
     * until the user dismisses it.
     */
    fun show() {
        if (isLoaded) {
            isLoaded = false
            shown++
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
