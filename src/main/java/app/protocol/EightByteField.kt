package app.protocol

import java.nio.ByteBuffer

class EightByteField : BaseRecord() {
    val value = ByteArray(8)
    /**
     * 2 header bytes plus 8 value bytes.
     */
    override val length = 10
    override val type = 1.toByte()

    override fun read(buffer: ByteBuffer) {
        readHeader(buffer) //отсюда мы сразу и возьмем тип и длину
       buffer.get(value)
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        buffer.put(value)
    }
}
