package app.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class CodecTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Reads [input] into [group] and checks that it writes the same bytes back. */
    private fun <G : RecordGroup> roundTrip(group: G, input: ByteArray): G {
        group.read(ByteBuffer.wrap(input))
        val output = ByteBuffer.allocate(group.length)
        group.write(output)
        assertArrayEquals(input, output.array())
        return group
    }

    private fun fails(read: (ByteBuffer) -> Unit, vararg input: Int) {
        assertTrue(runCatching { read(ByteBuffer.wrap(bytes(*input))) }.isFailure)
    }

    @Test
    fun lcpOptionsKeepTheirOrderAndUnknowns() {
        val chap = roundTrip(MixedGroup(15), bytes(5, 6, 1, 2, 3, 4, 3, 5, 0xC2, 0x23, 0x81, 1, 4, 0x05, 0xDC))
        assertEquals(1500, chap.shortField!!.value)
        assertTrue(chap.extendedField is ExtendedFlagField)
        assertEquals(1, chap.unknownRecords.size)

        val pap = roundTrip(MixedGroup(4), bytes(3, 4, 0xC0, 0x23))
        assertTrue(pap.extendedField is ExtendedEmptyField)
        val md5 = roundTrip(MixedGroup(5), bytes(3, 5, 0xC2, 0x23, 5))
        assertArrayEquals(bytes(5), (md5.extendedField as ExtendedDataField).data)
        val eap = roundTrip(MixedGroup(4), bytes(3, 4, 0xC2, 0x27))
        assertEquals(0xC227.toShort(), eap.extendedField!!.typeCode)
    }

    @Test
    fun ipcpAndIpv6cpOptionsKeepTheirOrderAndUnknowns() {
        val ipcp = roundTrip(DualFieldGroup(16), bytes(0x81, 6, 10, 0, 0, 1, 2, 4, 0, 0x2D, 3, 6, 10, 0, 0, 2))
        assertArrayEquals(bytes(10, 0, 0, 2), ipcp.ipAddressField!!.data)
        assertArrayEquals(bytes(10, 0, 0, 1), ipcp.dnsServerField!!.data)
        assertEquals(1, ipcp.unknownRecords.size)

        val ipv6cp = roundTrip(SingleFieldGroup(13), bytes(2, 3, 7, 1, 10, 0, 0, 0, 0, 0, 0, 0, 9))
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 0, 9), ipv6cp.field!!.value)
    }

    @Test
    fun malformedRecordsAreStopped() {
        fails({ QuadDataField(3).read(it) }, 0x81, 6, 10, 0, 0, 1)
        fails({ ExtendedEmptyField().read(it) }, 3, 4, 0xC2, 0x23)
        fails({ ExtendedFlagField().read(it) }, 3, 5, 0xC2, 0x23, 5)
        fails({ UnknownRecord(7).read(it) }, 7, 1)
        fails({ ExtendedDataField(0xC227.toShort()).read(it) }, 3, 3, 0xC2, 0x27)
        fails({ MixedGroup(3).read(it) }, 1, 4, 0x05, 0xDC)
    }
}
