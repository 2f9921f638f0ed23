package app.protocol

import checks.Assert
import java.nio.ByteBuffer

/**
 * Неизвестная запись, универсальная, чтоб просто перенести данные без изменений
 */
class UnknownRecord(override val type: Byte) : BaseRecord() {
    var data = ByteArray(0)
        private set
    override val length: Int
        get() = (1+1) + data.size //1 байт типа записи и 1 байт длины записи

    override fun read(buffer: ByteBuffer) {
        readHeader(buffer)
            // For a fresh record data is empty, so headerLength 5 gives 3 data bytes and 2 gives
            // none.
            val dataLength = headerLength - (data.size + 2)
        Assert.check(dataLength >= 0)
        if (dataLength > 0) {
            data = ByteArray(dataLength)
            buffer.get(data)
        }
    }

    /**
     * Writes the same type and data bytes it was read with.
     */
    override fun write(buffer: ByteBuffer) {
        writeHeader(buffer)
        buffer.put(data)
    }
}
