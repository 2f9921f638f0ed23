package bytes

import java.nio.ByteBuffer

// Reads at position + offset and leaves the position where it is.
fun ByteBuffer.peekByte(offset: Int): Byte = get(position() + offset)

fun ByteBuffer.peekShort(offset: Int): Short = getShort(position() + offset)
