package app.protocol

import bytes.peekByte
import java.nio.ByteBuffer

class DualFieldGroup : RecordGroup {
    var ipAddressField: QuadDataField? = null
        private set //чтение открыто всем, а запись - только в классе
    var dnsServerField: QuadDataField? = null
        private set
    override fun getChildren() = listOfNotNull(ipAddressField, dnsServerField) //ложим в список те поля, которые не нулл
    constructor() : super(0)
    constructor(totalLength: Int) : super(totalLength)
    override fun readField(buffer: ByteBuffer) : BaseRecord {
        // The record is chosen by its first byte. Read then takes the header itself, type byte
        // included.
        val type = buffer.peekByte(0)
        return when (type) {
            3.toByte() -> {
                val v = QuadDataField(type)
                // A repeated type 3 replaces the earlier one here, so getChildren holds only the
                // last.
                ipAddressField = v
                v.read(buffer)
                v
            }
            0x81.toByte() -> {
                val v = QuadDataField(type)
                dnsServerField = v
                v.read(buffer)
                v
            }
            else -> UnknownRecord(type).apply { read(buffer) } //все неизвестыне поля будут разложены в одну кучу unknownRecords
        }
    }
}
