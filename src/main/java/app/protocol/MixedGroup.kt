package app.protocol

import bytes.peekByte
import bytes.peekShort
import java.nio.ByteBuffer

/**
 * Группа с полями разных типов
 */
class MixedGroup : RecordGroup {
    var shortField: ShortValueField? = null
        private set
    /**
     * Holds one extended field of any kind, so a later type 3 record replaces the earlier one.
     */
    var extendedField: ExtendedField? = null
            private set

    override fun getChildren(): List<BaseRecord> {
        return listOf(shortField, extendedField).filterNotNull() //возвращает список с полями, которые не нулл
    }
    constructor() : super(0)
    constructor(totalLength: Int) : super(totalLength)

    override fun readField(buffer: ByteBuffer) : BaseRecord {
        val type = buffer.peekByte(0)
        return when (type) {
            1.toByte() -> ShortValueField()
                .also { shortField = it }
                .apply { read(buffer) }
            3.toByte() -> {
                // The typeCode sits at offset 2, after the type and length bytes.
                val typeCode = buffer.peekShort(2)
                when(typeCode) {
                    0xC023.toShort() -> ExtendedEmptyField()
                    // Code 0xC223 is a flag field only if the byte after the typeCode is 0x81.
                    // Otherwise it is read as a data field with that code.
                    0xC223.toShort() -> when(buffer.peekByte(4)) {
                        0x81.toByte() -> ExtendedFlagField()
                        else -> ExtendedDataField(typeCode)
                    }
                    else -> ExtendedDataField(typeCode) //остальные коды читаем как поле с данными
                }.also{ extendedField = it //также заполняем переменную любого наследника ExtendedField,
                }.apply { read(buffer) }
            }
            else -> UnknownRecord(type).apply { read(buffer) } //все неизвестыне поля будут разложены в одну кучу unknownRecords
        }
    }
}
