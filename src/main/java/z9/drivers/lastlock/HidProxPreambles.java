package z9.drivers.lastlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * HID/Prox preamble codes for Prox Generic format.
 * All bitlengths (26-37) use PROX_GENERIC format with the preamble encoding bitlength.
 *
 * Encoding: preamble = 2^(37 - bitlength) + 1 for bitlengths 26-36
 * - 26-bit: preamble = 0x801
 * - 27-bit: preamble = 0x401
 * - 28-bit: preamble = 0x201
 * - ... etc
 * - 37-bit (no preamble): 0x00
 */
@NoObfuscate(reason = NoObfuscateReason.UNSPECIFIED)
public final class HidProxPreambles {

    // All Prox Generic preambles, one per bitlength
    public static final int PREAMBLE_26_BIT = 0x801;  // 2^11 + 1
    public static final int PREAMBLE_27_BIT = 0x401;  // 2^10 + 1
    public static final int PREAMBLE_28_BIT = 0x201;  // 2^9 + 1
    public static final int PREAMBLE_29_BIT = 0x101;  // 2^8 + 1
    public static final int PREAMBLE_30_BIT = 0x81;   // 2^7 + 1
    public static final int PREAMBLE_31_BIT = 0x41;   // 2^6 + 1
    public static final int PREAMBLE_32_BIT = 0x21;   // 2^5 + 1
    public static final int PREAMBLE_33_BIT = 0x11;   // 2^4 + 1
    public static final int PREAMBLE_34_BIT = 0x09;   // 2^3 + 1
    public static final int PREAMBLE_35_BIT = 0x05;   // 2^2 + 1
    public static final int PREAMBLE_36_BIT = 0x03;   // 2^1 + 1
    public static final int PREAMBLE_37_BIT = 0x00;   // No preamble

    private HidProxPreambles() {
        // Utility class
    }

    /**
     * Lookup table for preamble codes by bitlength (26-37).
     * Entries 0-25 are 0 (not supported), entries 26-37 have preamble values.
     */
    private static final int[] PREAMBLE_BY_BIT_LENGTH = new int[38];
    
    // Initialize lookup table statically
    static {
        PREAMBLE_BY_BIT_LENGTH[26] = PREAMBLE_26_BIT;
        PREAMBLE_BY_BIT_LENGTH[27] = PREAMBLE_27_BIT;
        PREAMBLE_BY_BIT_LENGTH[28] = PREAMBLE_28_BIT;
        PREAMBLE_BY_BIT_LENGTH[29] = PREAMBLE_29_BIT;
        PREAMBLE_BY_BIT_LENGTH[30] = PREAMBLE_30_BIT;
        PREAMBLE_BY_BIT_LENGTH[31] = PREAMBLE_31_BIT;
        PREAMBLE_BY_BIT_LENGTH[32] = PREAMBLE_32_BIT;
        PREAMBLE_BY_BIT_LENGTH[33] = PREAMBLE_33_BIT;
        PREAMBLE_BY_BIT_LENGTH[34] = PREAMBLE_34_BIT;
        PREAMBLE_BY_BIT_LENGTH[35] = PREAMBLE_35_BIT;
        PREAMBLE_BY_BIT_LENGTH[36] = PREAMBLE_36_BIT;
        PREAMBLE_BY_BIT_LENGTH[37] = PREAMBLE_37_BIT;
    }

    /**
     * Get the Prox Generic preamble for a given bitlength.
     * @param bitLength 26-36 for preambled formats, 37 for no preamble
     * @return Preamble integer code, or null if unsupported
     */
    public static Integer getPreambleForBitLength(int bitLength) {
        // Anything outside 0-37 returns null rather than throwing, so callers must check for null
        // before unboxing.
        if (bitLength < 0 || bitLength >= PREAMBLE_BY_BIT_LENGTH.length) {
            return null;
        }
        int preamble = PREAMBLE_BY_BIT_LENGTH[bitLength];
        // 37-bit has intentional 0x00 preamble (no preamble)
        // All other missing values return null
        return (preamble == 0 && bitLength != 37) ? null : preamble;
    }

    /**
     * Get human-readable format name from preamble.
     * @param preamble The preamble code
     * @return Format name, e.g. "26-bit (PROX_GENERIC preamble)", or null if unknown
     */
    public static String getFormatName(int preamble) {
        if (preamble == PREAMBLE_26_BIT) {
            return "26-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_27_BIT) {
            return "27-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_28_BIT) {
            return "28-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_29_BIT) {
            return "29-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_30_BIT) {
            return "30-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_31_BIT) {
            return "31-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_32_BIT) {
            return "32-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_33_BIT) {
            return "33-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_34_BIT) {
            return "34-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_35_BIT) {
            return "35-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_36_BIT) {
            return "36-bit (PROX_GENERIC preamble)";
        } else if (preamble == PREAMBLE_37_BIT) {
            // A preamble of 0 always names the 37-bit format, since 0 is its code.
            return "37-bit (PROX_GENERIC preamble)";
        }
        return null;
    }

    /**
     * Encode cardData into a 6-byte Prox Generic format payload.
     * Format: [cardData (N bits)][preamble above it], little-endian, first 6 bytes of a long.
     *
     * @param cardData The raw card data (bitLength bits)
     * @param bitLength 26-37
     * @return 6-byte payload with preamble + cardData, little-endian byte order
     * @throws IllegalArgumentException if bitLength not supported or cardData out of range
     */
    public static byte[] encodeProxGeneric(long cardData, int bitLength) {
        // Only 26 to 37 pass the lookup, so the largest value packed is a 37-bit card with no
        // preamble, or 0x801 shifted by 26 (top bit 37), and both fit in the six bytes returned.
        Integer preamble = getPreambleForBitLength(bitLength);
        if (preamble == null) {
            throw new IllegalArgumentException("Unsupported PROX_GENERIC bit length: " + bitLength);
        }
        
        if (bitLength < 0 || bitLength > 63) {
            throw new IllegalArgumentException("Invalid bitLength: " + bitLength);
        }

        // Validate cardData fits in bitLength
        long maxCardValue = (1L << bitLength) - 1;
        // Any bit above bitLength is rejected rather than masked, so a caller's value is never
        // silently truncated.
        if ((cardData & ~maxCardValue) != 0) {
            throw new IllegalArgumentException("cardData exceeds bitLength " + bitLength + ": " + cardData);
        }

        // Pack: [cardData (bitLength bits)][preamble shifted above cardData]
        // For 26-bit: bits 0-25 = cardData, bits 26 and up = preamble
        long value = (cardData & maxCardValue) | ((long) preamble << bitLength);

        // Convert to 6-byte little-endian
        ByteBuffer buf = ByteBuffer.allocate(8);
        // With little-endian order the first six bytes hold the low 48 bits; for 0x2004000001 they
        // are 01 00 00 04 20 00, and bytes 6 and 7 are always zero here.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(value);
        byte[] firstSix = new byte[6];
        System.arraycopy(buf.array(), 0, firstSix, 0, 6);
        return firstSix;
    }

    /**
     * Encode H10301 (26-bit) credential with parity bits.
     * Format: [parity_bit][8-bit facility][16-bit card code][parity_bit] = 26 total bits
     *
     * @param facilityCode 8-bit facility code
     * @param cardCode 16-bit card code
     * @return 6-byte payload in Prox Generic format
     * @throws IllegalArgumentException if codes out of range
     */
    public static byte[] encodeH10301(int facilityCode, int cardCode) {
        if (facilityCode < 0 || facilityCode > 255) {
            throw new IllegalArgumentException("Facility code must be 0-255, got: " + facilityCode);
        }
        if (cardCode < 0 || cardCode > 65535) {
            throw new IllegalArgumentException("Card code must be 0-65535, got: " + cardCode);
        }

        // Build 24-bit data payload: facility (8-bit) | card code (16-bit)
        // Note: No facility marker added to payload - preamble (0x801) is the format indicator
        // 26-bit layout with 1 parity bit at bit 0, 1 parity bit at bit 25:
        // Bit 25: even parity (covers bits 13-24)
        // Bits 13-24: 12 data bits
        // Bits 1-12: 12 data bits
        // Bit 0: odd parity (covers bits 1-12)
        int data24 = ((facilityCode & 0xFF) << 16) | (cardCode & 0xFFFF);
        
        // Calculate even parity for high 12 bits (bits 13-24)
        int evenMask = 0xFFF000;  // Bits 12-23
        // The mask 0xFFF000 selects data24 bits 12-23, which become payload bits 13-24 after the
        // shift by one. For facility 1 and card 1 (data24 0x010001), the count is 1, so the even
        // parity is 1.
        int evenParity = Integer.bitCount(data24 & evenMask) % 2;
        
        // Calculate odd parity for low 12 bits (bits 1-12)
        int oddMask = 0xFFF;  // Bits 0-11
        // For the same input, the low 12 bits hold one set bit, so the odd parity is 0, and
        // cardData becomes 0x2020002.
        int oddParity = 1 - (Integer.bitCount(data24 & oddMask) % 2);
        
        // Put parity bits back in: bit 25 (even), bit 0 (odd)
        long cardData = 0;
        cardData |= ((long) evenParity << 25);
        // The shift by one leaves bit 0 free for the odd parity bit, and bit 25 holds the even
        // parity bit.
        cardData |= ((long) data24 << 1);
        cardData |= oddParity;
        
        // The 8-bit facility and 16-bit card code fill exactly the 24 data bits, so the result is
        // always within the 26-bit range check.
        return encodeProxGeneric(cardData, 26);
    }

    /**
     * Encode generic 26-bit credential (no specific format).
     * Preamble (0x801) is the format indicator.
     * Data is 24 bits: bits 1-24 of the 26-bit payload.
     *
     * @param cardNumber 24-bit card number (0-16777215)
     * @return 6-byte payload in Prox Generic format
     * @throws IllegalArgumentException if cardNumber out of range
     */
    public static byte[] encodeGeneric26Bit(int cardNumber) {
        if (cardNumber < 0 || cardNumber > 0xFFFFFF) {
            throw new IllegalArgumentException("Card number must be 0-16777215, got: " + cardNumber);
        }

        // 26-bit payload layout with parity bits:
        // Bit 25: even parity (covers bits 13-24)
        // Bits 13-24: 12 data bits
        // Bits 1-12: 12 data bits
        // Bit 0: odd parity (covers bits 1-12)
        int data24 = cardNumber & 0xFFFFFF;
        
        // Calculate even parity for high 12 bits (bits 13-24)
        int evenMask = 0xFFF000;  // Bits 12-23
        // The layout and parity are the same as in encodeH10301, so a generic 24-bit number
        // decodes through the H10301 path with facility equal to its top 8 bits.
        int evenParity = Integer.bitCount(data24 & evenMask) % 2;
        
        // Calculate odd parity for low 12 bits (bits 1-12)
        int oddMask = 0xFFF;  // Bits 0-11
        int oddParity = 1 - (Integer.bitCount(data24 & oddMask) % 2);
        
        // Put parity bits back in: bit 25 (even), bit 0 (odd)
        long cardData = 0;
        cardData |= ((long) evenParity << 25);
        cardData |= ((long) data24 << 1);
        cardData |= oddParity;
        
        // decode cannot tell this result apart from an H10301 value, because both use the same
        // preamble and parity.
        return encodeProxGeneric(cardData, 26);
    }

    /**
     * Decode a 6-byte Prox Generic format payload.
     * Detects bitlength by scanning for known preambles.
     * For H10301 (26-bit), parses 8-bit facility code + 16-bit card code.
     *
     * @param payload 6-byte payload in little-endian format
     * @return DecodedProxCredential, or null if no valid preamble found
     */
    public static DecodedProxCredential decode(byte[] payload) {
        if (payload == null || payload.length < 6) {
            return null;
        }

        // Convert from little-endian bytes to long
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Only the first six bytes are read, so any longer array has its extra bytes ignored. The
        // two zero bytes fill the long to eight bytes before reading.
        buf.put(payload, 0, 6);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.flip();
        long value = buf.getLong();

        // Extract 44 bits of value
        long value44 = value & 0xFFFFFFFFFFFL;

        // Try each bitlength to find a matching preamble
        for (int bitLength = 26; bitLength <= 37; bitLength++) {
            Integer testPreamble = getPreambleForBitLength(bitLength);
            if (testPreamble == null) continue;

            // Extract preamble: bits [bitLength, 43]
            int preambleBits = 44 - bitLength;
            long preambleMask = (1L << preambleBits) - 1;
            long preambleFromPayload = (value44 >> bitLength) & preambleMask;

            // The 37-bit preamble is 0, so any payload that matches no shorter length and has bits
            // 37-43 all zero decodes as 37-bit.
            if (preambleFromPayload == (testPreamble & preambleMask)) {
                // Found matching preamble!
                long cardData = value44 & ((1L << bitLength) - 1);

                // For 26-bit, try to parse as H10301 with parity validation
                if (bitLength == 26) {
                    // Extract parity bits and data bits from 26-bit formatted value
                    int oddParity = (int) (cardData & 1L);  // Bit 0
                    int data24 = (int) ((cardData >> 1) & 0xFFFFFF);  // Bits 1-24
                    int evenParity = (int) ((cardData >> 25) & 1L);  // Bit 25
                    
                    // Validate parity
                    // Even parity check on bits 13-24 (high 12 data bits)
                    int evenMask = 0xFFF000;  // Bits 12-23
                    int calculatedEvenParity = Integer.bitCount(data24 & evenMask) % 2;
                    
                    // Odd parity check on bits 1-12 (low 12 data bits)
                    int oddMask = 0xFFF;  // Bits 0-11
                    // Odd parity makes the stored bit 1 when the low 12 data bits hold an even
                    // number of ones, matching the encoders.
                    int calculatedOddParity = 1 - (Integer.bitCount(data24 & oddMask) % 2);
                    
                    // Verify parity matches
                    if (evenParity == calculatedEvenParity && oddParity == calculatedOddParity) {
                        // Valid H10301 format
                        int facilityCode = (data24 >> 16) & 0xFF;
                        int cardCode = data24 & 0xFFFF;
                        return new DecodedProxCredential(testPreamble, bitLength, cardData, data24, facilityCode, cardCode);
                    } else {
                        // Parity failed, not valid H10301
                        return null;
                    }
                } else {
                    // Generic format
                    return new DecodedProxCredential(testPreamble, bitLength, cardData, -1, -1, -1);
                }
            }
        }

        return null;
    }

    /**
     * Result of decoding a Prox Generic credential.
     */
    public static class DecodedProxCredential {
        public final int preamble;
        public final int bitLength;
        public final long cardData;
        public final int data24;          // For 26-bit: cardData (24 bits, parity removed)
        public final int facilityCode;    // For H10301 26-bit: 8-bit facility code
        public final int cardNumber;      // For H10301 26-bit: 16-bit card code

        public DecodedProxCredential(int preamble, int bitLength, long cardData, 
                                     int data24, int facilityCode, int cardNumber) {
            this.preamble = preamble;
            this.bitLength = bitLength;
            this.cardData = cardData;
            this.data24 = data24;
            this.facilityCode = facilityCode;
            this.cardNumber = cardNumber;
        }

        @Override
        public String toString() {
            // Both fields are -1 for lengths other than 26, so only a parity-checked 26-bit decode
            // prints FC and Card.
            if (facilityCode >= 0 && cardNumber >= 0) {
                return String.format("PROX_GENERIC preamble=0x%03X bits=%d FC=%d Card=%d", 
                    preamble, bitLength, facilityCode, cardNumber);
            }
            return String.format("PROX_GENERIC preamble=0x%03X bits=%d cardData=0x%X", 
                preamble, bitLength, cardData);
        }
    }
}
