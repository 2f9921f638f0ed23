import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.view.ViewRootImpl
import com.barantu.kaman.vpn.service.SstpVpnService
import com.utils.MyApplication
import com.utils.activities.MainActivity2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.SstpServer
import java.io.File

/**
 * Starts the app in its host, as the README says: launches the manifest's launcher activity as the
 * system would and saves the screen to target/screen.png; then, with the stand-in SSTP server
 * running, taps the animation, connects and saves target/screen-connected.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = SstpServer("vpn", "vpn")
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("host0", "test").putString("port0", server.port.toString()).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as MainActivity2
        // Robolectric leaves the window hidden from the app, and Lottie plays only in a visible window.
        (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        save(activity, "screen.png")

        activity.animationView.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Robolectric.buildService(SstpVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 10000
        while (!MyApplication.isConnected && System.currentTimeMillis() < end) Thread.sleep(20)
        check(server.callConnected) { "not connected" }
        save(activity, "screen-connected.png")
    }

    private fun save(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }
}
