// Stand-in for the platform that loads this driver: the data formats and door modes it ships with.
package z9.db.commondata

import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement

object CommonDataFormats {
    @JvmStatic
    fun _32_BIT_RAW(): BinaryFormat = raw(32)

    @JvmStatic
    fun _40_BIT_RAW(): BinaryFormat = raw(40)

    @JvmStatic
    fun _56_BIT_RAW(): BinaryFormat = raw(56)

    @JvmStatic
    fun _64_BIT_RAW(): BinaryFormat = raw(64)

    // A raw format is one credential number field over all of its bits.
    private fun raw(bits: Int) = BinaryFormat().apply {
        name = "$bits-bit raw"
        maxBits = bits
        elements.add(FieldBinaryElement(DataFormatField.CRED_NUM, 0, bits))
    }
}

object CommonDoorModes {
    @JvmStatic
    fun CARD_ONLY(): String = "CARD_ONLY"
}
