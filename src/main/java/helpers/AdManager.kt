package helpers

import android.preference.PreferenceManager
import com.google.android.gms.ads.InterstitialAd
import com.utils.MyApplication
import com.utils.activities.MainActivity2

/**
 * Holds the interstitial and the request that asked for an ad, which runs once no ad is shown
 * or the shown one has closed.
 */
object AdManager {
    var activity: MainActivity2? = null
    var requestSource = 0
    var clickCount = 0
    var interstitialAd: InterstitialAd? = null

    fun init(activity: MainActivity2) {
        this.activity = activity
        val unitId = PreferenceManager.getDefaultSharedPreferences(activity).getString("AInterstitial", "")!!.trim()
        interstitialAd = if (getProvider() == 4 && unitId != "") {
            InterstitialAd(activity).apply { onClosed = { onAdNotShown() } }
        } else null
    }

    fun getProvider() = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getInt("adsid", 0)

    fun onAdNotShown() {
        when (requestSource) {
            10 -> activity?.toggleConnection()
        }
    }
}
