package com.barantu.kaman.vpn.service

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import com.barantu.kaman.vpn.R
import com.utils.MyApplication
import com.utils.activities.MainActivity2
import helpers.AdManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import stubs.ShadowTunBuilder
import stubs.SstpServer
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class SstpVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        MyApplication.isConnected = false
        AdManager.clickCount = 0
    }

    /** Taps the animation, gives consent and runs the service with the intent that the screen sends. */
    private fun tapToConnect(server: SstpServer): ServiceController<SstpVpnService> {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("host0", "test").putString("port0", server.port.toString()).commit()
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        activity.animationView.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        return Robolectric.buildService(SstpVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun tapConnectsCarriesPacketsAndDisconnects() {
        val server = SstpServer("vpn", "vpn")
        val controller = tapToConnect(server)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        await { MyApplication.isConnected && server.echoesAnswered == 2 }
        assertTrue(server.callConnected)
        val packet = ByteArray(28).also {
            ByteBuffer.wrap(it).putInt(0x4500001C).putInt(0).putInt(0x40110000).putInt(0x0A000002).putInt(0x0A000001)
        }
        val reply = ByteBuffer.allocate(100)
        ShadowTunBuilder.peer.configureBlocking(false)
        ShadowTunBuilder.peer.write(ByteBuffer.wrap(packet))
        await { ShadowTunBuilder.peer.read(reply) > 0 }
        assertArrayEquals(packet.copyOfRange(16, 20), reply.array().copyOfRange(12, 16))
        assertArrayEquals(packet.copyOfRange(12, 16), reply.array().copyOfRange(16, 20))

        MyApplication.mainActivity.animationView.performClick()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        await { shadowOf(controller.get()).isStoppedBySelf }
        assertTrue(server.callDisconnected)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertFalse(ShadowTunBuilder.descriptor.valid())
    }

    @Test
    fun chapRequestIsNakedForPap() {
        val server = SstpServer("vpn", "vpn", askChap = true)
        tapToConnect(server)
        await { MyApplication.isConnected }
        assertTrue(server.callConnected)
    }

    @Test
    fun wrongPasswordRunsHandleNotConnected() {
        tapToConnect(SstpServer("vpn", "secret"))
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.notConnected) }
        assertFalse(MyApplication.isConnected)
    }
}
