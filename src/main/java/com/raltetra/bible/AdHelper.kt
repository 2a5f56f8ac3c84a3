package com.raltetra.bible

import android.content.Context

/**
 * Stand-in for the app's interstitial ad helper (Google Mobile Ads and Facebook Audience Network):
 * no ads are fetched or shown, so every call does nothing visible.
 */
class AdHelper(
    context: Context,
    admobAppId: String,
    admobInterstitialId: String,
    fanInterstitialId: String,
    actionsPerAd: Int,
    minimumIntervalMillis: Long
) {
    fun show() {}

    fun recordAction() {}

    fun onActionCompleted() {}

    fun destroy() {}
}
