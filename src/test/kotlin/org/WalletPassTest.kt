/*
 * Checks that the generated WalletPass message keeps its contents across serialization. A pass
 * filled with every scalar field and a nested Credential is written to bytes, parsed back and
 * compared whole and field by field. A buffer cut short is required to fail parsing instead of
 * yielding a partial message.
 */
package org

import com.google.protobuf.ByteString
import com.google.protobuf.InvalidProtocolBufferException
import lastlock.api.CredentialOuterClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WalletPassTest {
    private val pass = WalletPass.newBuilder()
        .setId("pass-1").setCardTemplateId("tmpl-7").setEmployeeId("E100").setSiteCode("42")
        .setCardNumber("12345").setFullName("Ada Lovelace").setClassification("staff")
        .setStartDate(1_700_000_000).setExpirationDate(1_800_000_000).setInstallUrl("https://wallet.test/p/1")
        .setExtId("ext-9").setCredentialType(CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_1)
        .setCredential(
            CredentialOuterClass.Credential.newBuilder()
                .setCredentialType(CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_1)
                .setData(ByteString.copyFrom(byteArrayOf(1, 2, 3, 4)))
                .setStartTime(1_700_000_000).setEndTime(1_800_000_000)
        )
        .build()

    @Test
    fun `every field survives serializing and parsing`() {
        val parsed = WalletPass.parseFrom(pass.toByteArray())
        // Message equality compares every field, nested Credential included, so this one assertion
        // covers the whole builder chain above.
        assertEquals(pass, parsed)
        assertEquals("Ada Lovelace", parsed.fullName)
        assertEquals(1_800_000_000, parsed.expirationDate)
        assertTrue(parsed.hasCredential())
        assertEquals(ByteString.copyFrom(byteArrayOf(1, 2, 3, 4)), parsed.credential.data)
        // A message built with only an id reports no fullName, which shows the field tracks
        // presence rather than only holding a default.
        assertFalse(WalletPass.newBuilder().setId("x").build().hasFullName())
    }

    @Test
    fun `a truncated buffer does not parse`() {
        val bytes = pass.toByteArray()
        // Dropping the last three bytes leaves a field incomplete, and parseFrom is expected to
        // throw InvalidProtocolBufferException on that.
        assertThrows(InvalidProtocolBufferException::class.java) { WalletPass.parseFrom(bytes.copyOf(bytes.size - 3)) }
    }
}
