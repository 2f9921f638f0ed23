package com.utils.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewRootImpl
import com.airbnb.lottie.LottieTask
import com.barantu.kaman.vpn.R
import com.utils.MyApplication
import helpers.AdManager
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class MainActivity2Test {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun reset() {
        MyApplication.isConnected = false
        AdManager.clickCount = 0
        // The animation loads while the screen starts, and each test counts its own launches for AppRate.
        LottieTask.EXECUTOR = Executor(Runnable::run)
        ReflectionHelpers.setStaticField(AppRate::class.java, "singleton", null)
    }

    private fun launch(vararg settings: Pair<String, Any>): MainActivity2 {
        val editor = prefs.edit()
        settings.forEach { (key, value) -> if (value is Int) editor.putInt(key, value) else editor.putString(key, value as String) }
        editor.commit()
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        // Robolectric leaves the window hidden from the app, and Lottie plays only in a visible window.
        (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun click(button: Int) {
        latestDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextUri() = shadowOf(app).nextStartedActivity.data.toString()

    @Test
    fun startShowsTheScreenWithoutUpdateDialog() {
        val activity = launch()
        assertSame(activity, MyApplication.mainActivity)
        assertSame(activity, AdManager.activity)
        assertEquals(View.VISIBLE, activity.animationView.visibility)
        assertNull(latestDialog())
    }

    @Test
    fun updateDialogForANewerVersionCancels() {
        launch("V_" to "12")
        val dialog = latestDialog()
        assertTrue(dialog.isShowing && shadowOf(dialog).isCancelable)
        assertEquals(app.getString(R.string.strUpdate), shadowOf(dialog).title)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun forcedUpdateCanNotBeDismissed() {
        launch("V_" to "p_2", "V_force" to 1)
        val dialog = latestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun updateOpensTheStorePageOrTheInstalledApp() {
        launch("V_" to "12", "V_pn_check" to "1")
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.barantu.kaman.vpn", nextUri())

        launch("V_" to "p_2", "V_pn_" to "com.other.app")
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.other.app", nextUri())

        val other = ComponentName("com.other.app", "com.other.app.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        launch()
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(other, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun showAgainKeepsTheDialogAway() {
        launch("V_" to "12", "V_again" to 1)
        val dialog = latestDialog()
        click(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(prefs.getBoolean("showupdate", true))
        launch()
        assertSame(dialog, latestDialog())
    }

    @Test
    fun persianNoticeShowsOnce() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("fa"))
        try {
            launch()
            val notice = "Kaman VPN version 1.0"
            assertEquals(notice, shadowOf(latestDialog()).title)
            launch()
            assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == notice })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun menuItemsOpenTheirPagesAndDialog() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.menu_rate)
        assertEquals("market://details?id=com.barantu.kaman.vpn", nextUri())
        shadowOf(activity).clickMenuItem(R.id.menu_share)
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.barantu.kaman.vpn"))
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertEquals("Kaman VPN version 1.0", shadowOf(latestDialog()).title)
        shadowOf(activity).clickMenuItem(R.id.menu_more)
        assertEquals("market://search?q=pub:Example Studio", nextUri())
    }

    @Test
    fun rateAndMoreFallBackToTheWebWithoutAStore() {
        val activity = launch()
        shadowOf(app).checkActivities(true)
        val rate = "http://play.google.com/store/apps/details?id=com.barantu.kaman.vpn"
        val more = "https://play.google.com/store/search?q=pub:Example Studio"
        for (page in listOf(rate, more)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse(page)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
            )
        }
        shadowOf(activity).clickMenuItem(R.id.menu_rate)
        assertEquals(rate, nextUri())
        shadowOf(activity).clickMenuItem(R.id.menu_more)
        assertEquals(more, nextUri())
    }

    @Test
    fun tapAsksForConsentThenStartsTheServiceOnlyOnceGranted() {
        val activity = launch("host0" to "vpn123", "port0" to "1194")
        activity.animationView.performClick()
        assertTrue(activity.animationView.isAnimating)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, consent.requestCode)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("com.barantu.kaman.vpn.connect", shadowOf(app).nextStartedService.action)
        assertEquals("vpn123.opengw.net", prefs.getString("HOME_HOSTNAME", null))
        assertEquals(1194, prefs.getInt("SSL_PORT", 0))
    }

    @Test
    fun timeoutWithoutTunnelRunsHandleNotConnected() {
        val activity = launch()
        activity.animationView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(app.getString(R.string.notConnected), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.animationView.isAnimating)
        assertFalse(MyApplication.isConnected)
    }

    @Test
    fun startupTimerTakesUpOnlyARunningVpn() {
        val first = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertFalse(MyApplication.isConnected)

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val vpn = ShadowNetwork.newInstance(99)
        shadowOf(manager).addNetwork(
            vpn, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(manager).setNetworkCapabilities(vpn, capabilities)
        val second = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertTrue(MyApplication.isConnected)
        // Robolectric plays a looping animation through twice at once, so it has left frame 0.
        assertTrue(second.animationView.frame > 0)
        assertEquals(0, first.animationView.frame)
    }

    @Test
    fun fallbackAdShowsEveryNumInterstitialTaps() {
        val activity = launch("NumInterstitial" to 2)
        repeat(4) { activity.animationView.performClick() }
        assertEquals(4, AdManager.clickCount)
        assertEquals(2, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).message == "Ad" })
    }

    @Test
    fun shownInterstitialRunsTheRequestWhenClosed() {
        val activity = launch("adsid" to 4, "AInterstitial" to "unit")
        AdManager.interstitialAd!!.isLoaded = true
        activity.animationView.performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        latestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
