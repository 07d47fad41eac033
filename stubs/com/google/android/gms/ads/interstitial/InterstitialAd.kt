/*
 * STAND-IN for the Google Mobile Ads SDK's interstitials (ad service, not rebuilt here): with no ad
 * network, a load always fails with "no fill", on the main thread after a network's delay.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAd {
    abstract fun show(activity: Activity)

    companion object {
        private const val ERROR_CODE_NO_FILL = 3
        private const val NETWORK_DELAY_MILLIS = 200L

        @JvmStatic fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).postDelayed({
                loadCallback.onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No ad to show for $adUnitId."))
            }, NETWORK_DELAY_MILLIS)
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
