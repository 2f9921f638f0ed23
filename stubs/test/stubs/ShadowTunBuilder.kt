// Stand-in for the tun device that Robolectric lacks: establish() hands the service one end of a
// connected pair of loopback UDP sockets, which keeps each packet whole as a tun device does. The
// run reads and writes the tunnel's packets at the other end, peer.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val tun = DatagramChannel.open().bind(address)
        val peer = DatagramChannel.open().bind(address).connect(tun.localAddress)
        tun.connect(peer.localAddress)
        tunnel = tun
        Companion.peer = peer
        // The channel's own descriptor (sun.nio.ch, opened to the tests by surefire's argLine).
        descriptor = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(tun) as FileDescriptor
        return ParcelFileDescriptor(descriptor)
    }

    companion object {
        lateinit var tunnel: DatagramChannel
        lateinit var peer: DatagramChannel
        lateinit var descriptor: FileDescriptor
    }
}
