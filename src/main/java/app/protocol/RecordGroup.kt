package app.protocol

import checks.Assert
import codec.Codec
import java.nio.ByteBuffer

/**
 * Базовый класс для группы записей
 */
abstract class RecordGroup(val totalLength: Int) : Codec {

    /**
     * Поля записи
     */
    abstract fun getChildren() : List<BaseRecord>

    /**
     * Дочерняя запись
     */
    abstract fun readField(buffer: ByteBuffer) : BaseRecord

    /**
     * Неизвестные записи для проброса их на выход
     */
    var unknownRecords = listOf<UnknownRecord>()
    fun getAllFields() = getChildren() + unknownRecords // чтобы потом можно было записывать их все

    /**
     * Keyed by type, so all records of one type share one position, that of the last one read.
     */
    var typeIndices = mutableMapOf<Byte, Int>() //порядковый номер каждого типа записи в группе

    override val length get() = getAllFields().sumOf { it.length }
    //суммируем длину всех записей
    override fun read(buffer: ByteBuffer) {
        // A fresh group has no fields, so this equals totalLength; totalLength 0 reads nothing.
        var remainingBytes = totalLength - length

        //для отслеживания очередности типов записей в группе
        val tmpTypeIndices = mutableMapOf<Byte, Int>()
        var typeIndex = 0
        val unknowns = mutableListOf<UnknownRecord>()
        //для удобства создаем список неизвестных записей

        while (true) {
            // Records must use up exactly the remaining bytes, and overshooting fails here.
            Assert.check(remainingBytes >= 0) //как наткнемся на проверку, ошибка
            if (remainingBytes == 0) break
            val field = readField(buffer)
            tmpTypeIndices[field.type] = typeIndex //запоминаем исходный порядок всех записей, и известных, и неизвестных
            // Uses each record's computed length, not its header length.
            remainingBytes -= field.length //отнимание длины записи, которую вычислили
            typeIndex++

            if (field is UnknownRecord) {
                unknowns += field
            }
        }

        //сохраняем для дальнейшей записи
        typeIndices = tmpTypeIndices //это позволит вернуть поля в том же порядке, что и пришли
        unknownRecords = unknowns.toList() //наши исходные поля информации о которой нет содержатся в unknowns
    }

    override fun write(buffer: ByteBuffer) {
        //важно сохранить порядок полей в записях таким, в каком они пришли при чтении

        // A type not seen during read goes after all read types.
        var newTypeIndex = typeIndices.values.maxOrNull()?.plus(1) ?: 0

        getAllFields().forEach {
            if (!typeIndices.containsKey(it.type)) {
                typeIndices[it.type] = newTypeIndex
                newTypeIndex++
            }
        }

        // sortedBy is stable, so records with equal index keep getAllFields order, children before
        // unknowns.
        getAllFields()
            .sortedBy { typeIndices[it.type] }
            .forEach { it.write(buffer) }
    }
}
