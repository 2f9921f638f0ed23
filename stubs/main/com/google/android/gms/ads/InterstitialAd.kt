// Stand-in for the ad network's interstitial: it never fills, so isLoaded stays false unless a
// test's own call sets it. Shown, it is the plain placeholder ad of AdFallback.
package com.google.android.gms.ads

import android.content.Context
import helpers.AdFallback

class InterstitialAd(private val context: Context) {
    var isLoaded = false
    var onClosed: () -> Unit = {}

    fun show() {
        isLoaded = false
        AdFallback.show(context).setOnDismissListener { onClosed() }
    }
}
