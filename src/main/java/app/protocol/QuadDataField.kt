/*
 * Record whose type is chosen by the caller, holding four data bytes after its two-byte header, so
 * its length is 6.
 */
package app.protocol

import java.nio.ByteBuffer

class QuadDataField(override val type: Byte) : BaseRecord() {
    val data = ByteArray(4)
    override val length = 2 + data.size

    override fun read(buffer: ByteBuffer) {
        readHeader(buffer)
        buffer.get(data) //скопировали из буфера данные в data
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        buffer.put(data)
    }
}
