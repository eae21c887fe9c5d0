// Stand-in for the platform that loads this driver: card bits and the formatter that reads and writes their fields.
package z9.drivers.access.dataformat

import java.math.BigInteger
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat

// size bits, bit 0 first; read from bytes, the most significant bit of each byte comes first.
class BitBuffer(val size: Int, capacity: Int) {
    private val bits = BooleanArray(maxOf(size, capacity))

    constructor(bytes: ByteArray, size: Int) : this(size, size) {
        for (i in 0 until size) bits[i] = (bytes[i / 8].toInt() shr (7 - i % 8)) and 1 == 1
    }

    operator fun get(i: Int): Boolean = bits[checkIndex(i)]

    operator fun set(i: Int, value: Boolean) {
        bits[checkIndex(i)] = value
    }

    fun toBinaryString(): String = (0 until size).joinToString("") { if (bits[it]) "1" else "0" }

    private fun checkIndex(i: Int): Int = if (i in 0 until size) i else throw IndexOutOfBoundsException("bit $i of $size")
}

class DecodedReadElement(val field: DataFormatField, val value: BigInteger)

class DecodedRead(vararg elements: DecodedReadElement) {
    val elements: MutableList<DecodedReadElement> = elements.toMutableList()
}

// Reads and writes the FIELD elements of a binary format, most significant bit first.
class DataFormatter private constructor(private val format: BinaryFormat, private val checkStaticValues: Boolean) {
    fun decode(bb: BitBuffer): DecodedRead {
        if (bb.size < format.maxBits) throw IllegalArgumentException("${bb.size} bits, format ${format.name} needs ${format.maxBits}")
        val read = DecodedRead()
        for (e in format.elements) {
            var value = BigInteger.ZERO
            for (i in e.startBit until e.startBit + e.length) value = value.shiftLeft(1).let { if (bb[i]) it.setBit(0) else it }
            val staticValue = e.staticValue
            if (checkStaticValues && staticValue != null && staticValue != value) {
                throw IllegalArgumentException("${e.field} is $value, format ${format.name} fixes it at $staticValue")
            }
            read.elements.add(DecodedReadElement(e.field, value))
        }
        return read
    }

    fun encode(bb: BitBuffer, read: DecodedRead) {
        for (e in format.elements) {
            val value = e.staticValue ?: read.elements.firstOrNull { it.field == e.field }?.value
                ?: throw IllegalArgumentException("No ${e.field} for format ${format.name}")
            if (value.signum() < 0 || value.bitLength() > e.length) {
                throw IllegalArgumentException("${e.field} $value does not fit ${e.length} bits")
            }
            for (i in 0 until e.length) bb[e.startBit + i] = value.testBit(e.length - 1 - i)
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun forDataFormat(format: BinaryFormat, checkStaticValues: Boolean = true) = DataFormatter(format, checkStaticValues)
    }
}
