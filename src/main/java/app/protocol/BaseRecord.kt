package app.protocol

import checks.Assert
import codec.Codec
import java.nio.ByteBuffer

/**
 * Основа всех записей, это их общее
 * в дочерних классах переопределяем нужное
 */
abstract class BaseRecord : Codec { // не final, потому что он базовый
    abstract val type : Byte //тип записи, описатель поля

    var headerLength : Int = 0 //длина поля из заголовка, в байтах
        protected set //позволяет открыть доступ на чтение, но не на запись


    /**
     * чтение заголовка поля: тип и длина
     * переопределяется, например, в ExtendedField
     */
    open fun readHeader(buffer: ByteBuffer) { // опять не final! этот метод можно перекрыть дочерним
        // The type byte read must equal this record's own type. The header is read as the type
        // byte, then the length byte.
        Assert.check(type == buffer.get())
        // Read as unsigned, so lengths are 0..255; byte 0xC8 gives 200, not -56.
        headerLength = buffer.get().toInt().and(0xFF) //преобразуем в число без знака (unsigned int)
    }

    open fun writeHeader(buffer: ByteBuffer) {
        buffer.put(type)
        // Only the low 8 bits of length go into the header byte.
        buffer.put(length.toByte())
    }
}
