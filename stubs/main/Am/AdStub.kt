// Stand-in for the ad network's show call: it shows the stand-in interstitial that AdManager holds.
package Am

import helpers.AdManager

object AdStub {
    fun show() {
        AdManager.interstitialAd?.show()
    }
}
