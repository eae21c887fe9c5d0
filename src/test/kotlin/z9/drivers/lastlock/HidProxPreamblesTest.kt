/*
 * Tests HidProxPreambles, which turns card bits into the byte form sent as PROX_GENERIC credential
 * data and back. The 26-bit H10301 and generic layouts are checked to split into facility and card
 * numbers. Lengths 27 to 37 must round-trip their bit length, data and preamble. Bad parity or bad
 * input must decode to null, and out-of-range lengths or values must throw.
 */
package z9.drivers.lastlock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HidProxPreamblesTest {
    @Test
    fun `26-bit encodings decode to their facility and card`() {
        val h10301 = HidProxPreambles.decode(HidProxPreambles.encodeH10301(1, 1))!!
        assertEquals(26, h10301.bitLength)
        // Under H10301, facility 1 at bit 17 gives 0x20000 and card 1 at bit 1 gives 0x2. The
        // leading even-parity bit is 1, giving 0x2000000, because one 1 sits in the first twelve
        // data bits. The trailing odd-parity bit stays 0. Together these make 0x2020002.
        assertEquals(0x2020002L, h10301.cardData)
        assertEquals(1, h10301.facilityCode)
        assertEquals(1, h10301.cardNumber)

        val generic = HidProxPreambles.decode(HidProxPreambles.encodeGeneric26Bit(0xAB1234))!!
        // In the generic 26-bit layout the 24 data bits split into a top byte and low 16 bits:
        // 0xAB1234 gives facility 0xAB and card 0x1234.
        assertEquals(0xAB1234, generic.data24)
        assertEquals(0xAB, generic.facilityCode)
        assertEquals(0x1234, generic.cardNumber)
    }

    @Test
    fun `each length from 27 to 37 decodes to its bit length and card data`() {
        for (bits in 27..37) {
            // The top bit is set so every length uses its full width, and 0x5A5 fills the low
            // bits. For 27 bits this gives 0x4000000 | 0x5A5 = 0x40005A5.
            val cardData = (1L shl (bits - 1)) or 0x5A5L
            val decoded = HidProxPreambles.decode(HidProxPreambles.encodeProxGeneric(cardData, bits))!!
            assertEquals(bits, decoded.bitLength)
            assertEquals(cardData, decoded.cardData)
            assertEquals(HidProxPreambles.getPreambleForBitLength(bits), decoded.preamble)
        }
        // Pinning the exact six bytes for one 32-bit value makes any change to the byte layout
        // fail here.
        assertEquals(listOf(0x01, 0x00, 0x00, 0x04, 0x21, 0x00), HidProxPreambles.encodeProxGeneric(0x4000001L, 32).map { it.toInt() })
    }

    @Test
    fun `a parity error does not decode`() {
        val bytes = HidProxPreambles.encodeH10301(1, 1)
        // Flipping one bit of the first byte must make decode return null rather than a wrong
        // card.
        bytes[0] = (bytes[0].toInt() xor 1).toByte()
        assertNull(HidProxPreambles.decode(bytes))
        // A buffer of five zero bytes also yields null instead of an exception.
        assertNull(HidProxPreambles.decode(ByteArray(5)))
    }

    @Test
    fun `unsupported lengths and values are rejected`() {
        // Lengths just outside the 26..37 range covered by these tests have no preamble.
        assertNull(HidProxPreambles.getPreambleForBitLength(25))
        assertNull(HidProxPreambles.getPreambleForBitLength(38))
        assertThrows(IllegalArgumentException::class.java) { HidProxPreambles.encodeProxGeneric(1, 25) }
        // 1 shl 26 needs 27 bits, so it does not fit a 26-bit encoding.
        assertThrows(IllegalArgumentException::class.java) { HidProxPreambles.encodeProxGeneric(1L shl 26, 26) }
        // The H10301 facility code has 8 bits, so 256 is one past its maximum of 255.
        assertThrows(IllegalArgumentException::class.java) { HidProxPreambles.encodeH10301(256, 1) }
    }

    @Test
    fun `format names follow the preamble`() {
        // The name is looked up from the preamble value, and an unknown value gives null rather
        // than a made-up name.
        assertEquals("26-bit (PROX_GENERIC preamble)", HidProxPreambles.getFormatName(0x801))
        assertEquals("37-bit (PROX_GENERIC preamble)", HidProxPreambles.getFormatName(0))
        assertNull(HidProxPreambles.getFormatName(0x802))
    }
}
