// Stand-in for the SSTP server that the stored server list names: a small working server on
// loopback for one call. TLS with the keystore of javax.net.ssl.keyStore; SSTP (MS-SSTP) with the
// crypto binding checked; PPP whose LCP request asks for PAP, or for CHAP with 0x81, and takes what
// the client rejects or naks; a PAP check of its configured user; IPCP that naks the client's
// request with the address and DNS that it assigns, then an SSTP and an LCP echo request whose
// answers it counts; IPv4 packets sent back to their sender.
package stubs

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class SstpServer(private val username: String, private val password: String, askChap: Boolean = false) {
    private val server = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port = server.localPort
    @Volatile var callConnected = false
    @Volatile var callDisconnected = false
    @Volatile var echoesAnswered = 0
    private lateinit var output: OutputStream
    private val nonce = ByteArray(32).also { java.util.Random().nextBytes(it) }
    private val assigned = byteArrayOf(3, 6, 10, 0, 0, 2, 0x81.toByte(), 6, 10, 0, 0, 1)
    private val lcpOptions = mutableListOf(
        byteArrayOf(1, 4, 0x05, 0xDC.toByte()),
        if (askChap) byteArrayOf(3, 5, 0xC2.toByte(), 0x23, 0x81.toByte()) else byteArrayOf(3, 4, 0xC0.toByte(), 0x23),
        byteArrayOf(5, 6, 1, 2, 3, 4)
    )

    init {
        // Only one connection is ever accepted and served, so a second client on this port is
        // never answered.
        thread(isDaemon = true) { runCatching { server.accept().use { serve(it as SSLSocket) } } }
    }

    private fun serve(socket: SSLSocket) {
        output = socket.outputStream
        val input = DataInputStream(socket.inputStream.buffered())
        val request = StringBuilder()
        while (!request.endsWith("\r\n\r\n")) request.append(input.readUnsignedByte().toChar())
        check(request.startsWith("SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1"))
        output.write("HTTP/1.1 200 OK\r\nContent-Length: 18446744073709551615\r\n\r\n".toByteArray())
        val certHash = MessageDigest.getInstance("SHA-256").digest(socket.session.localCertificates[0].encoded)
        while (true) {
            val header = input.readInt()
            val body = ByteArray((header and 0xFFF) - 4).also { input.readFully(it) }
            if (header and 0x10000 == 0) {
                ppp(ByteBuffer.wrap(body))
                continue
            }
            // SSTP echo requests from the client get no reply here, whereas an SSTP peer answers
            // each with an echo response.
            when (body[1].toInt()) {
                1 -> send(1, byteArrayOf(0, 2, 0, 1, 0, 4, 0, 40, 0, 0, 0, 3) + nonce)
                4 -> {
                    val message = ByteBuffer.allocate(112).putInt(header).put(body).array()
                    val mac = message.copyOfRange(80, 112)
                    message.fill(0, 80, 112)
                    val key = hmac(ByteArray(32), "SSTP inner method derived CMK".toByteArray() + byteArrayOf(32, 0, 1))
                    check(message.copyOfRange(16, 48).contentEquals(nonce) && message.copyOfRange(48, 80).contentEquals(certHash))
                    check(hmac(key, message).contentEquals(mac))
                    callConnected = true
                }
                6 -> {
                    callDisconnected = true
                    send(1, byteArrayOf(0, 7, 0, 0))
                }
                9 -> echoesAnswered++
            }
        }
    }

    private fun ppp(frame: ByteBuffer) {
        frame.position(2)
        val protocol = frame.short.toInt() and 0xFFFF
        if (protocol == 0x21) {
            val packet = ByteArray(frame.remaining()).also { frame.get(it) }
            val source = packet.copyOfRange(12, 16)
            packet.copyInto(packet, 12, 16, 20)
            source.copyInto(packet, 16)
            return sendPpp(protocol, packet)
        }
        val code = frame.get().toInt()
        val id = frame.get()
        val options = ByteArray(frame.short - 4).also { frame.get(it) }
        // LCP echo and terminate requests from the client go unanswered here, while a PPP peer
        // must reply to both. Though the LCP request may ask for CHAP, no CHAP packet is handled,
        // so only PAP can open the link.
        when (protocol to code) {
            0xC021 to 1 -> {
                sendPpp(protocol, byteArrayOf(2, id, 0, 0) + options)
                sendLcpRequest()
            }
            0xC021 to 3 -> {
                lcpOptions.replaceAll { option -> split(options).firstOrNull { it[0] == option[0] } ?: option }
                sendLcpRequest()
            }
            0xC021 to 4 -> {
                lcpOptions.removeAll { option -> split(options).any { it[0] == option[0] } }
                sendLcpRequest()
            }
            0xC023 to 1 -> {
                val user = String(options, 1, options[0].toInt())
                val secret = String(options, 2 + user.length, options[1 + user.length].toInt())
                val papAgreed = lcpOptions.any { it.contentEquals(byteArrayOf(3, 4, 0xC0.toByte(), 0x23)) }
                if (!papAgreed || user != username || secret != password) return sendPpp(protocol, byteArrayOf(3, id, 0, 0, 0))
                sendPpp(protocol, byteArrayOf(2, id, 0, 0, 0))
                sendPpp(0x8021, byteArrayOf(1, 1, 0, 0, 3, 6, 10, 0, 0, 1))
                sendPpp(0x8057, byteArrayOf(1, 1, 0, 0, 1, 10, 0, 0, 0, 0, 0, 0, 0, 1))
            }
            0x8021 to 1 -> {
                // Any difference from the assigned options, even in order or by an extra option,
                // draws a nak of the whole assigned set rather than of only the options that
                // differ.
                val ack = options.contentEquals(assigned)
                sendPpp(protocol, byteArrayOf(if (ack) 2 else 3, id, 0, 0) + assigned)
                if (!ack) return
                send(1, byteArrayOf(0, 8, 0, 0))
                sendPpp(0xC021, byteArrayOf(9, 1, 0, 0, 1, 2, 3, 4, 0x65))
            }
            0xC021 to 10 -> if (options[4] == 0x65.toByte()) echoesAnswered++
        }
    }

    private fun split(bytes: ByteArray): List<ByteArray> {
        val list = mutableListOf<ByteArray>()
        var at = 0
        while (at < bytes.size) list += bytes.copyOfRange(at, at + bytes[at + 1]).also { at += it.size }
        return list
    }

    private fun sendLcpRequest() = sendPpp(0xC021, byteArrayOf(1, 1, 0, 0) + lcpOptions.reduce(ByteArray::plus))

    private fun sendPpp(protocol: Int, packet: ByteArray) {
        if (protocol != 0x21) ByteBuffer.wrap(packet).putShort(2, packet.size.toShort())
        send(0, byteArrayOf(0xFF.toByte(), 3, (protocol shr 8).toByte(), protocol.toByte()) + packet)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    @Synchronized
    private fun send(control: Int, body: ByteArray) {
        output.write(ByteBuffer.allocate(4 + body.size).putShort((0x1000 or control).toShort()).putShort((4 + body.size).toShort()).put(body).array())
        output.flush()
    }
}
