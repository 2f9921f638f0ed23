/*
 * Extended field carrying raw bytes after its four-byte header. Read sizes the data from the
 * header length, and write emits the header and then the data unchanged.
 */
package app.protocol

import checks.Assert
import java.nio.ByteBuffer

class ExtendedDataField(override val typeCode : Short) : ExtendedField() {
    var data = ByteArray(0)

    override val length get() = 4 + data.size
    //тип 1Б, длина 1Б и типКод 2Б = 4Б

    override fun read(buffer: ByteBuffer) {
        readHeader(buffer)
        // With data still empty, a header length of 10 gives 10 - (0 + 4) = 6 data bytes.
        val dataLength = headerLength - (data.size + 4)
        Assert.check(dataLength >= 0)
        if (dataLength > 0) {
            data = ByteArray(dataLength)
            buffer.get(data)
        }
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        buffer.put(data)
    }
}
