package app.protocol

import checks.Assert
import java.nio.ByteBuffer

/**
 * Класс для записей, у которых тип 3 и после заголовка идет дополнительный код типа (typeCode)
 */
abstract class ExtendedField : BaseRecord() {

    final override val type = 3.toByte() // прячем его от разработчика через final

    abstract val typeCode : Short // у разных ExtendedField'ов коды будут разными

    /**
     * The header here is 4 bytes: type, length, then a 2-byte typeCode. It is final, so subclasses
     * keep this layout.
     */
    final override fun readHeader(buffer: ByteBuffer) { //выполняет только работу по десериализации
        super.readHeader(buffer)
        // The typeCode read must equal this class's own code.
        Assert.check(buffer.short == typeCode)
    }

    final override fun writeHeader(buffer: ByteBuffer) { // выпоняет только работу по сериализации
        super.writeHeader(buffer) //вызываем свой старый хэддер для обычных полей
        buffer.putShort(typeCode) //а дальше его типКод записываем
    }
}
