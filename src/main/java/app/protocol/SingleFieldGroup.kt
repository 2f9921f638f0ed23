/*
 * Group with one known child, an EightByteField of type 1. readField picks the record class by the
 * leading type byte, and records of any other type become UnknownRecord entries.
 */
package app.protocol

import bytes.peekByte
import java.nio.ByteBuffer

/**
 * Группа с одним полем
 */
class SingleFieldGroup : RecordGroup {
    var field: EightByteField? = null
        private set
    override fun getChildren() = listOfNotNull(field)
    constructor() : super(0)
    constructor(totalLength: Int) : super(totalLength)
    override fun readField(buffer: ByteBuffer) : BaseRecord {
        val type = buffer.peekByte(0)
        return when (type) {
            // A repeated type 1 record replaces the stored field, so only the last one is kept.
            1.toByte() -> EightByteField()
                .also { field = it }
                .apply { read(buffer) }
            else -> UnknownRecord(type).apply { read(buffer) } //все неизвестыне поля будут разложены в одну кучу unknownRecords
        }
    }
}
