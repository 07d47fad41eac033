/*
 * STAND-IN for the Google Mobile Ads SDK (ad service, not rebuilt here). No ad network is reached:
 * every load answers on the main thread, after a network's delay, as a network with no ad to serve.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)
