/*
 * Maps Last Lock tag strings to protobuf credential types and those types to CredTechnology
 * values, and builds one CredTemplate for each supported type. The two private maps drive the
 * lookups: getCredentialType and getTag read the tag map in each direction, and getCredTechnology
 * reads the technology map. Each factory method passes its tag, display name, technology and a
 * caller-supplied DataLayout to createTemplate. createTemplate fills a fresh template with the
 * same presence rules and adds the DOOR privilege.
 */
package z9.platform.lastlock

import lastlock.api.CredentialOuterClass
import z9.obfuscation.Obfuscate
import z9.om.cred.CredComponentPresence
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.PrivType

@Obfuscate
object LastLockCredTemplates {

    // Single source of truth for credential-type <-> tag mapping.
    private val TAG_TO_CREDENTIAL_TYPE = mapOf(
        TAG_PROX_GENERIC to CredentialOuterClass.CredentialType.PROX_GENERIC,
        TAG_EM_4100 to CredentialOuterClass.CredentialType.EM_4100,
        TAG_MIFARE_CLASSIC to CredentialOuterClass.CredentialType.MIFARE_CLASSIC,
        TAG_MIFARE_DESFIRE_V3 to CredentialOuterClass.CredentialType.MIFARE_DESFIRE_V3,
        TAG_PKOC_BLE to CredentialOuterClass.CredentialType.PKOC_BLE,
        TAG_APPLE_WALLET_TYPE_1 to CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_1,
        TAG_APPLE_WALLET_TYPE_2 to CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_2,
        TAG_GOOGLE_WALLET_TYPE_1 to CredentialOuterClass.CredentialType.GOOGLE_WALLET_TYPE_1,
    )

    /**
     * Several types share one technology: PROX_GENERIC and EM_4100 both give PROX_ANY, and both
     * Apple wallet types give NFC_APPLE, so a technology cannot be turned back into a type. The
     * factory methods below pass the same technologies by hand, so a change here must be mirrored
     * there.
     */
    private val CREDENTIAL_TYPE_TO_CRED_TECHNOLOGY = mapOf(
        CredentialOuterClass.CredentialType.PROX_GENERIC to CredTechnology.PROX_ANY,
        CredentialOuterClass.CredentialType.EM_4100 to CredTechnology.PROX_ANY,
        CredentialOuterClass.CredentialType.MIFARE_CLASSIC to CredTechnology.MIFARE_CLASSIC,
        CredentialOuterClass.CredentialType.MIFARE_DESFIRE_V3 to CredTechnology.DESFIRE_ANY,
        CredentialOuterClass.CredentialType.PKOC_BLE to CredTechnology.PKOC,
        CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_1 to CredTechnology.NFC_APPLE,
        CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_2 to CredTechnology.NFC_APPLE,
        CredentialOuterClass.CredentialType.GOOGLE_WALLET_TYPE_1 to CredTechnology.NFC_GOOGLE,
    )

    /**
     * These strings are set as the tag on templates here and on data layouts in
     * LastLockDataFormats, and they are the keys getCredentialType looks up.
     */
    const val TAG_PROX_GENERIC = "LAST_LOCK_PROX_GENERIC"
    const val TAG_EM_4100 = "LAST_LOCK_EM_4100"
    const val TAG_MIFARE_CLASSIC = "LAST_LOCK_MIFARE_CLASSIC"
    const val TAG_MIFARE_DESFIRE_V3 = "LAST_LOCK_MIFARE_DESFIRE_V3"
    const val TAG_PKOC_BLE = "LAST_LOCK_PKOC_BLE"

    const val TAG_APPLE_WALLET_TYPE_1 = "LAST_LOCK_APPLE_WALLET_TYPE_1"
    const val TAG_APPLE_WALLET_TYPE_2 = "LAST_LOCK_APPLE_WALLET_TYPE_2"
    const val TAG_GOOGLE_WALLET_TYPE_1 = "LAST_LOCK_GOOGLE_WALLET_TYPE_1"

    /**
     * Returns null for a null tag or any string not in the map; for example "LAST_LOCK_EM_4100"
     * gives EM_4100.
     */
    @JvmStatic
    fun getCredentialType(tag: String?): CredentialOuterClass.CredentialType? =
        TAG_TO_CREDENTIAL_TYPE[tag]

    /**
     * A type missing from the map falls back to PROX_ANY instead of failing, so it is treated like
     * a prox credential. EM_4100 reaches PROX_ANY through the map itself.
     */
    @JvmStatic
    fun getCredTechnology(credentialType: CredentialOuterClass.CredentialType): CredTechnology {
        return CREDENTIAL_TYPE_TO_CRED_TECHNOLOGY[credentialType] ?: CredTechnology.PROX_ANY
    }

    /**
     * Scans the eight entries in order for the one whose value equals the type; since each type is
     * a value at most once, the first match is the only one. EM_4100 gives "LAST_LOCK_EM_4100",
     * and a type outside the map gives null.
     */
    @JvmStatic
    fun getTag(credentialType: CredentialOuterClass.CredentialType): String? =
        TAG_TO_CREDENTIAL_TYPE.entries.find { it.value == credentialType }?.key


    /**
     * Each factory method returns a new template per call, and the technology it passes matches
     * CREDENTIAL_TYPE_TO_CRED_TECHNOLOGY for the same type.
     */
    @JvmStatic
    fun PROX_GENERIC(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_PROX_GENERIC,
            "Last Lock Prox Generic",
            CredTechnology.PROX_ANY,
            dataLayout,
        )
    }

    @JvmStatic
    fun EM_4100(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_EM_4100,
            "Last Lock EM4100",
            CredTechnology.PROX_ANY,
            dataLayout,
        )
    }

    @JvmStatic
    fun MIFARE_CLASSIC(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_MIFARE_CLASSIC,
            "Last Lock MIFARE Classic",
            CredTechnology.MIFARE_CLASSIC,
            dataLayout,
        )
    }

    @JvmStatic
    fun MIFARE_DESFIRE_V3(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_MIFARE_DESFIRE_V3,
            "Last Lock MIFARE DESFire EV3",
            CredTechnology.DESFIRE_ANY,
            dataLayout,
        )
    }

    @JvmStatic
    fun PKOC_BLE(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_PKOC_BLE,
            "Last Lock PKOC BLE",
            CredTechnology.PKOC,
            dataLayout,
        )
    }


    /**
     * The two Apple wallet templates differ only in tag and display name; both use NFC_APPLE.
     */
    @JvmStatic
    fun APPLE_WALLET_TYPE_1(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_APPLE_WALLET_TYPE_1,
            "Last Lock Apple Wallet Type 1",
            CredTechnology.NFC_APPLE,
            dataLayout,
        )
    }

    @JvmStatic
    fun APPLE_WALLET_TYPE_2(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_APPLE_WALLET_TYPE_2,
            "Last Lock Apple Wallet Type 2",
            CredTechnology.NFC_APPLE,
            dataLayout,
        )
    }

    @JvmStatic
    fun GOOGLE_WALLET_TYPE_1(dataLayout: DataLayout): CredTemplate {
        return createTemplate(
            TAG_GOOGLE_WALLET_TYPE_1,
            "Last Lock Google Wallet Type 1",
            CredTechnology.NFC_GOOGLE,
            dataLayout,
        )
    }

    /**
     * Builds the shape shared by all factory methods: a card credential with a required credential
     * number and no PIN, and no username/password component.
     */
    private fun createTemplate(
        tag: String,
        name: String,
        credTechnology: CredTechnology,
        dataLayout: DataLayout,
    ): CredTemplate {
        val credTemplate = CredTemplate()

        credTemplate.name = name
        credTemplate.tag = tag
        // apply runs the block with the existing cardPinTemplate as receiver, so these assignments
        // change that nested object in place.
        credTemplate.cardPinTemplate.apply {
            this.dataLayout = dataLayout
            this.credComponentPresence = CredComponentPresence.REQUIRED

            this.credNumPresence = CredComponentPresence.REQUIRED
            this.pinPresence = CredComponentPresence.ABSENT

            this.credTechnology = credTechnology
        }

        credTemplate.userPassTemplate.apply {
            credComponentPresence = CredComponentPresence.ABSENT
        }

        // add keeps whatever privilege types the new template already holds and appends DOOR to
        // them.
        credTemplate.allowedPrivTypes.add(PrivType.DOOR);
        return credTemplate
    }
}
