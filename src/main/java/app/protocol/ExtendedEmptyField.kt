/*
 * Extended field with code 0xC023 and no payload: read and write handle only the fixed four-byte
 * header.
 */
package app.protocol

import java.nio.ByteBuffer

class ExtendedEmptyField : ExtendedField() {
    override fun read(buffer: ByteBuffer) {
        readHeader(buffer)
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
    }

    override val typeCode = 0xC023.toShort()
    override val length = 4
    
}
