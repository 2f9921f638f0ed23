/*
 * Runs the main screen of a VPN client: a Lottie animation shows connection progress, and the
 * options menu links out to the store, sharing and an about box. toggleConnection either stops the
 * running tunnel or asks for VPN consent, and connectVpn then writes a randomly chosen server into
 * preferences and starts SstpVpnService. Connection state lives in the static
 * MyApplication.isConnected, and MyApplication.mainActivity lets other code reach this activity.
 * onCreate also wires the ad listener and timers, then shows preference-driven update and notice
 * dialogs.
 */
package com.utils.activities

import Am.AdStub

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import botX.mod.p.ModLoader

import com.airbnb.lottie.LottieAnimationView
import com.barantu.kaman.vpn.R
import com.barantu.kaman.vpn.service.SstpVpnService
import com.utils.MyApplication

import hotchemi.android.rate.AppRate

import java.util.Locale
import java.util.Random

import helpers.AdFallback
import helpers.AdManager
import helpers.CancelClickListener
import helpers.ShowAgainClickListener
import helpers.UpdateClickListener

import settings.PrefKey
import storage.PrefAccess
import timers.ConnectTimeoutTimer
import timers.StartupTimer

/**
 * The instance is published as MyApplication.mainActivity in onCreate, so handleNotConnected and
 * AdClickListener act on whichever instance was created last.
 */
class MainActivity2 : AppCompatActivity() {
    /**
     * Assigned in onCreate after setContentView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adFrame: FrameLayout

    lateinit var animationView: LottieAnimationView

    /**
     * Flips the connection. The disconnect branch clears the flag before the service handles the
     * request, so a second call starts a new connect attempt rather than a second disconnect.
     */
    fun toggleConnection() {
        if (MyApplication.isConnected) {
            MyApplication.isConnected = false
            startService(
                Intent(
                    this, SstpVpnService::class.java
                )
                    .setAction("com.barantu.kaman.vpn.disconnect")
            )
            animationView.cancelAnimation()
            // Frame 0 is the idle pose that handleNotConnected also restores.
            animationView.setFrame(0)
            return
        }
        // VpnService.prepare returns null once the user has already granted VPN consent. Otherwise
        // its Intent opens the system consent screen under request code 1, and onActivityResult
        // connects once the user grants it.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 1)
        } else {
            connectVpn()
        }
        // A 10000 ms ConnectTimeoutTimer is started on every connect attempt, including while the
        // consent screen is still open.
        ConnectTimeoutTimer(this, 10000).start()
        animationView.playAnimation()
    }

    /**
     * Resets the UI to disconnected: it cancels all of the app's notifications, shows a toast and
     * rewinds the animation.
     */
    fun handleNotConnected() {
        try {
            NotificationManagerCompat.from(applicationContext).cancelAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The toast and view changes are posted to the UI thread, so this may be called from a
        // background thread; isConnected is cleared right away, likely before the posted block
        // runs.
        runOnUiThread {
            try {
                Toast.makeText(
                    MyApplication.mainActivity,
                    getString(R.string.notConnected),
                    Toast.LENGTH_SHORT
                ).show()
                MyApplication.mainActivity.animationView.cancelAnimation()
                MyApplication.mainActivity.animationView.setFrame(0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        MyApplication.isConnected = false
    }

    /**
     * Picks a server and hands it to the service. The server index is random in [0,
     * min(config_count, 5)), so at most five stored servers are used; for example, config_count 3
     * yields host0, host1 or host2.
     */
    fun connectVpn() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        var selectedID = preferences.getInt("config_count", 1)
        if (selectedID > 5)
            selectedID = 5
        // A count of 0 keeps index 0, because Random.nextInt(0) would throw.
        if (selectedID != 0)
            selectedID = Random().nextInt(selectedID)
        var home_hostname = preferences.getString("host$selectedID", "vpn746011212.opengw.net")!!
         // Stored names may be bare labels; the gateway suffix is added only when missing, so a
         // full hostname is not doubled.
         if (!home_hostname.contains(".opengw.net"))
            home_hostname = home_hostname + ".opengw.net"

        // A stored port that is not numeric makes parseInt throw NumberFormatException, and
        // nothing here catches it.
        val ssl_port = Integer.parseInt(preferences.getString("port$selectedID", "1245"))

        // These values are written before the connect Intent is sent, so the service can read the
        // chosen host, fixed credentials and port from preferences.
        PrefAccess.setString(home_hostname, PrefKey.HOME_HOSTNAME, preferences)
        PrefAccess.setString("vpn", PrefKey.HOME_USERNAME, preferences)
        PrefAccess.setString("vpn", PrefKey.HOME_PASSWORD, preferences)
        PrefAccess.setInt(ssl_port, PrefKey.SSL_PORT, preferences)
        val intent = Intent(
            this,
            SstpVpnService::class.java
        ).setAction("com.barantu.kaman.vpn.connect")
        // From API 26 a background-started service must be a foreground service, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 1 is the consent request from toggleConnection; connect only if granted.
            1 -> if (resultCode == RESULT_OK) connectVpn()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // ModLoader.load is called before super.onCreate.
        ModLoader.load(this)
        super.onCreate(savedInstanceState)
        MyApplication.mainActivity = this
        // Package name check; runs before the layout is set
        val pkgname = String(Base64.decode("Y29tLmJhcmFudHUua2FtYW4udnBu", 0))
        if (packageName != pkgname) {
            val connectButton = findViewById<Button>(R.id.setdefaultapp)
            connectButton.setText("hghfs6V")
        }
        setContentView(R.layout.activity_main2)
        adFrame = findViewById<FrameLayout>(R.id.FrameLayoutAd)
        animationView = findViewById<LottieAnimationView>(R.id.lottie)
        animationView.setOnClickListener(
            AdClickListener()
        )
        // StartupTimer is started with 12000 and this activity.
        StartupTimer(this, 12000)
            .start()
        AdManager.init(this)
        try {
            // AppRate asks after 10 launches, with no minimum install age, and reminds after 4
            // days once the user picks later; any failure is only logged.
            AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(10)
                .setRemindInterval(4)
                .setShowLaterButton(true)
                .monitor()

            // Show a dialog if meets conditions
            AppRate.showRateDialogIfMeetsConditions(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The V_ keys describe an offered update. V_ is the target version, V_force 1 makes it
        // mandatory, and V_again 1 adds a button that can stop the dialog from reappearing.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val version = sharedPrefs.getString("V_", "0")!!.trim()
        val updatePackage = sharedPrefs.getString("V_pn_", "g")!!.trim()
        val checkInstalled = sharedPrefs.getString("V_pn_check", "0")
        val isForcedUpdate = sharedPrefs.getInt("V_force", 0)
        val showAlert = sharedPrefs.getInt("V_again", 0)
        var versionCode = 0
        try {
            val pinfo = packageManager.getPackageInfo(packageName, 0)
            // If getPackageInfo fails, versionCode stays 0, so any numeric target above 0 counts
            // as newer.
            versionCode = pinfo.versionCode
        } catch (e: Exception) {
        }
        // The update dialog is shown for a "p_" version or a version newer than the installed one
        var hideUpdate = false
        try {
            // Example: V_ "57" with versionCode 55 shows the dialog, and "55" hides it. A value
            // starting with "p_" skips toInt through short-circuiting and always qualifies, while
            // other non-numeric values throw and hide the dialog.
            if (!version.startsWith("p_") && version.toInt() <= versionCode) {
                hideUpdate = true
            }
        } catch (e: Exception) {
            hideUpdate = true
        }
        if (!hideUpdate) {
            // Suppressed only when the show-again option is offered and showupdate has been set to
            // false.
            if (showAlert == 1 && !sharedPrefs.getBoolean("showupdate", true)) {
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.strUpdate))
                builder.setMessage(getString(R.string.strNewUpdate))
                // A forced update cannot be dismissed by back or an outside tap, and it gets no
                // cancel button.
                builder.setCancelable(isForcedUpdate == 0)
                if (isForcedUpdate == 0) {
                    builder.setNegativeButton(getString(R.string.strCancel), CancelClickListener())
                }
                if (showAlert == 1) {
                    builder.setNeutralButton(
                        getString(R.string.strShowAgain),
                        ShowAgainClickListener(sharedPrefs)
                    )
                }
                builder.setPositiveButton(
                    getString(R.string.strUpdate),
                    UpdateClickListener(
                        this,
                        version,
                        updatePackage,
                        checkInstalled
                    )
                )
                val alert = builder.create()
                alert.show()
            }
        }
        val lang = Locale.getDefault().language
        // Shown once, only to devices whose default language is "fa"; ShowV is cleared after
        // showing.
        if (sharedPrefs.getBoolean("ShowV", true) && lang.lowercase(Locale.US) == "fa") {
            try {
                var versionName = "1.0"
                try {
                    versionName = packageManager.getPackageInfo(packageName, 0).versionName
                } catch (e: Exception) {
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.app_name) + " version " + versionName)
                    .setMessage("\u0628\u062f\u0644\u06cc\u0644 \u0627\u062e\u062a\u0644\u0627\u0644\u0627\u062a \u062f\u0631 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0627\u06cc\u0631\u0627\u0646 \u062f\u0631\u0635\u0648\u0631\u062a\u06cc\u06a9\u0647 \u0628\u0639\u062f \u0627\u0632 \u06a9\u0644\u06cc\u06a9 \u0648\u06cc \u067e\u06cc \u0627\u0646 \u0645\u062a\u0635\u0644 \u0646\u0634\u062f \u060c \u0628\u0627\u0631 \u062f\u06cc\u06af\u0631 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.")
                    .setCancelable(true)
                    .setPositiveButton("\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645.", null)
                val alert = builder.create()
                alert.show()
                // commit writes synchronously, so the flag is saved before onCreate returns.
                sharedPrefs.edit().putBoolean("ShowV", false).commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each branch starts an external activity or dialog, and the result is still whatever the
     * superclass returns.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_rate) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            // The market: scheme needs a store app; without one, ActivityNotFoundException falls
            // back to the web store URL.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + packageName
                        )
                    )
                )
            }
        } else if (id == R.id.menu_share) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey check out this app at: https://play.google.com/store/apps/details?id=" + packageName
            )
            intent.type = "text/plain"
            startActivity(intent)
        } else if (id == R.id.menu_about) {
            try {
                var version = "1.0"
                try {
                    version = packageManager.getPackageInfo(packageName, 0).versionName
                } catch (e: Exception) {
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.app_name) + " version " + version)
                    .setMessage("Example Studio")
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.strOK), null)
                val alert = builder.create()
                alert.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (id == R.id.menu_more) {
            // Same fallback pattern: the publisher search opens in the store app or else on the
            // web.
            var intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:Example Studio")
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/search?q=pub:Example Studio")
                )
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles taps on the animation by showing an interstitial when one is ready, and otherwise a
     * fallback ad on every numInterstitial-th tap.
     */
    class AdClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            var show = false
            AdManager.activity = MyApplication.mainActivity
            // requestSource 10 tags ad requests that come from this tap.
            AdManager.requestSource = 10
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
            try {
                val provider = AdManager.getProvider()
                val unitId = sharedPref.getString("AInterstitial", "")!!.trim()
                // The interstitial path needs all three: provider 4, a non-empty AInterstitial
                // unit id and an ad already loaded.
                if (provider == 4 && unitId != "" && AdManager.interstitialAd?.isLoaded == true) {
                    AdStub.show()
                    show = true
                } else {
                    AdManager.onAdNotShown()
                    show = false
                }
            } catch (e: Exception) {
                AdManager.onAdNotShown()
                show = false
            }
            try {
                val numInterstitial = sharedPref.getInt("NumInterstitial", 4)
                if (!show) {
                    // With the default 4, fallbacks appear when clickCount is 0, 4, 8 and so on,
                    // counting only taps where no interstitial showed.
                    if (AdManager.clickCount % numInterstitial == 0) {
                        AdFallback.show(MyApplication.mainActivity)
                    }
                }
                // clickCount grows on every tap, including taps that showed an interstitial, so
                // those taps also move the fallback cycle.
                AdManager.clickCount++
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        // True if an active network is a VPN transport
        @JvmStatic
        fun hasVpnTransport(
            mainActivity2: MainActivity2,
            context: Context
        ): Boolean {
            val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val allNetworks = manager.allNetworks
            var result = false
            if (allNetworks != null) {
                for (network in allNetworks) {
                    // A network that went away since allNetworks has no capabilities and is skipped.
                    val capabilities = manager.getNetworkCapabilities(network) ?: continue
                    // A network counts only if it both uses VPN transport and lacks NOT_VPN; the
                    // loop stops at the first match, and null allNetworks or no match returns
                    // false.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    ) {
                        result = true
                        break
                    }
                }
            }
            return result
        }
    }
}
