package app.protocol

import checks.Assert
import java.nio.ByteBuffer

/**
 * Расширенное поле с одним байтом-флагом 0x81 после заголовка
 */
class ExtendedFlagField : ExtendedField() {
    override val typeCode = 0xC223.toShort()
    /**
     * 4 header bytes plus one flag byte.
     */
    override val length = 5 //тк длина фиксирована
    override fun read(buffer: ByteBuffer) {
        readHeader(buffer)
        // The flag byte must be exactly 0x81.
        Assert.check(buffer.get() == 0x81.toByte())
    }

    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        buffer.put(0x81.toByte())
    }
}
