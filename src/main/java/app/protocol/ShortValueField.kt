package app.protocol

import java.nio.ByteBuffer

class ShortValueField : BaseRecord() {
    override val type = 1.toByte()
    /**
     * 2 header bytes plus a 2-byte value.
     */
    override val length: Int = 4

    var value = 0

    override fun read(buffer: ByteBuffer) {
        readHeader(buffer) //отсюда мы сразу и возьмем 1 тип и 4 длина
        // 0xFFFF reads as 65535, not -1.
        value = buffer.short.toInt().and(0xFFFF) //с беззнаковым индексом и до 65535
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        // Only the low 16 bits of value are written.
        buffer.putShort(value.toShort())
    }
}
