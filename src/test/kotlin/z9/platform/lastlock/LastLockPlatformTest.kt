/*
 * Checks the LastLock platform definitions without a server or driver. The first test walks eight
 * layout and template pairs. For each, it checks that the template shares the layout's tag and
 * instance, has the expected bit length, requires a card number, has no user/password part and
 * allows only door privileges. It also checks that the tag maps to a CredentialType and back, and
 * that unknown input is handled. The second test finds the controller creation factory through
 * LastLockDevPlatformInfoHolder. It then checks how generating data fails, once for the LastLock
 * template data and once for data built from NONE.
 */
package z9.platform.lastlock

import lastlock.api.CredentialOuterClass.CredentialType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DbFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredComponentPresence
import z9.om.cred.CredTechnology
import z9.om.cred.priv.PrivType
import z9.om.dev.DevAuthenticationType
import z9.om.dev.types.Controller

class LastLockPlatformTest {
    @Test
    fun `templates and layouts pair tag, technology and bit length`() {
        // Each triple holds a layout, the template factory that wraps it and the layout's expected
        // maxBits.
        val cases = listOf(
            Triple(LastLockDataFormats.PROX_GENERIC(), LastLockCredTemplates::PROX_GENERIC, 32),
            Triple(LastLockDataFormats.EM_4100(), LastLockCredTemplates::EM_4100, 40),
            Triple(LastLockDataFormats.MIFARE_CLASSIC(), LastLockCredTemplates::MIFARE_CLASSIC, 32),
            Triple(LastLockDataFormats.MIFARE_DESFIRE_V3(), LastLockCredTemplates::MIFARE_DESFIRE_V3, 56),
            Triple(LastLockDataFormats.PKOC_BLE(), LastLockCredTemplates::PKOC_BLE, 64),
            Triple(LastLockDataFormats.APPLE_WALLET_TYPE_1(), LastLockCredTemplates::APPLE_WALLET_TYPE_1, 64),
            Triple(LastLockDataFormats.APPLE_WALLET_TYPE_2(), LastLockCredTemplates::APPLE_WALLET_TYPE_2, 64),
            Triple(LastLockDataFormats.GOOGLE_WALLET_TYPE_1(), LastLockCredTemplates::GOOGLE_WALLET_TYPE_1, 64),
        )
        for ((layout, template, bits) in cases) {
            // The template is built from this exact layout, so the assertSame below checks that it
            // keeps the instance rather than a copy.
            val credTemplate = template(layout)
            assertEquals(layout.tag, credTemplate.tag)
            assertEquals(layout.name, layout.dataFormat!!.name)
            assertTrue(layout.enabled)
            assertEquals(bits, layout.dataFormat!!.maxBits)
            assertSame(layout, credTemplate.cardPinTemplate.dataLayout)
            assertEquals(CredComponentPresence.REQUIRED, credTemplate.cardPinTemplate.credNumPresence)
            assertEquals(CredComponentPresence.ABSENT, credTemplate.userPassTemplate.credComponentPresence)
            assertEquals(setOf(PrivType.DOOR), credTemplate.allowedPrivTypes)
            // The !! means every listed tag must map to a CredentialType. Mapping the type back
            // must give the same tag and the template's own technology.
            val type = LastLockCredTemplates.getCredentialType(credTemplate.tag)!!
            assertEquals(credTemplate.tag, LastLockCredTemplates.getTag(type))
            assertEquals(credTemplate.cardPinTemplate.credTechnology, LastLockCredTemplates.getCredTechnology(type))
        }
        assertEquals("Last Lock Prox Generic", LastLockCredTemplates.PROX_GENERIC(LastLockDataFormats.PROX_GENERIC()).name)
        // An unlisted tag and a null tag both give no type. The protobuf UNRECOGNIZED value falls
        // back to PROX_ANY.
        assertNull(LastLockCredTemplates.getCredentialType("HID_PROX"))
        assertNull(LastLockCredTemplates.getCredentialType(null))
        assertEquals(CredTechnology.PROX_ANY, LastLockCredTemplates.getCredTechnology(CredentialType.UNRECOGNIZED))
    }

    @Test
    fun `the controller creation template is found through the platform info and stays behind the licence check`() {
        // Only the LastLock controller type yields a factory; asking for NONE gives null.
        val factory = LastLockDevPlatformInfoHolder().instance.createFactory(DevCreationTemplateType.IO_CONTROLLER_LAST_LOCK_INTEGRATION)!!
        assertNull(LastLockDevPlatformInfoHolder().instance.createFactory(DevCreationTemplateType.NONE))
        val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.IO_CONTROLLER_LAST_LOCK_INTEGRATION)
        assertEquals(DevAuthenticationType.API_KEY, params.authenticationType)
        // Builds template data for account id 1 and locale "en" with a single layout, then checks
        // that the result is the LastLock-specific data class.
        val data = factory.createTemplateData(1L, "en", params, listOf(LastLockDataFormats.PROX_GENERIC()))
        assertTrue(data is DevCreationTemplateData_LAST_LOCK)

        // A new DbFacade has its own in-memory database, and the session is closed in finally even
        // if an assertion fails.
        val dbFacade = DbFacade()
        val session = dbFacade.openSession()
        try {
            // The node and controller are new and unsaved. The test expects SecurityException
            // here, which its name ties to the licence check.
            assertThrows(SecurityException::class.java) { data.generateData(session, Node(), Controller(), null) }
            val other = factory.createTemplateData(1L, "en", factory.createDevCreationTemplateParams(DevCreationTemplateType.NONE), emptyList())
            // Data built from NONE parameters is rejected with IllegalArgumentException instead.
            assertThrows(IllegalArgumentException::class.java) { other.generateData(session, Node(), Controller(), null) }
        } finally {
            dbFacade.closeSession(session)
        }
    }
}
