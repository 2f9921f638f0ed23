package codec

import java.nio.ByteBuffer

/**
 * A record that reads itself from a buffer and writes itself back.
 */
interface Codec {
    val length: Int
    fun read(buffer: ByteBuffer)
    fun write(buffer: ByteBuffer)
}
