/*
 * Builds a BasicDataLayout for each Last Lock credential type from a raw binary format in
 * CommonDataFormats. Each method takes the format, gives it a display name and the matching tag
 * from LastLockCredTemplates, then hands it to createDataLayout. createDataLayout wraps it in an
 * enabled layout that carries the same name and tag.
 */
package z9.platform.lastlock

import z9.db.commondata.CommonDataFormats
import z9.obfuscation.Obfuscate
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.basic.BasicDataLayout

@Obfuscate
object LastLockDataFormats {

    /**
     * Uses _32_BIT_RAW, as MIFARE_CLASSIC does, so those two layouts differ only in name and tag.
     */
    @JvmStatic
    fun PROX_GENERIC(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._32_BIT_RAW()
        binaryFormat.name = "Last Lock Prox Generic"
        binaryFormat.tag = LastLockCredTemplates.TAG_PROX_GENERIC

        return createDataLayout(binaryFormat)
    }

    /**
     * EM_4100 uses _40_BIT_RAW, MIFARE_DESFIRE_V3 uses _56_BIT_RAW, and PKOC plus the three wallet
     * types use _64_BIT_RAW.
     */
    @JvmStatic
    fun EM_4100(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._40_BIT_RAW()
        binaryFormat.name = "Last Lock EM4100"
        binaryFormat.tag = LastLockCredTemplates.TAG_EM_4100

        return createDataLayout(binaryFormat)
    }

    @JvmStatic
    fun MIFARE_CLASSIC(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._32_BIT_RAW()
        binaryFormat.name = "Last Lock MIFARE Classic"
        binaryFormat.tag = LastLockCredTemplates.TAG_MIFARE_CLASSIC

        return createDataLayout(binaryFormat)
    }

    @JvmStatic
    fun MIFARE_DESFIRE_V3(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._56_BIT_RAW()
        binaryFormat.name = "Last Lock MIFARE DESFire EV3"
        binaryFormat.tag = LastLockCredTemplates.TAG_MIFARE_DESFIRE_V3

        return createDataLayout(binaryFormat)
    }

    /**
     * PKOC and all three wallet layouts share _64_BIT_RAW, so only name and tag tell them apart.
     */
    @JvmStatic
    fun PKOC_BLE(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._64_BIT_RAW()
        binaryFormat.name = "Last Lock PKOC BLE"
        binaryFormat.tag = LastLockCredTemplates.TAG_PKOC_BLE

        return createDataLayout(binaryFormat)
    }



    @JvmStatic
    fun APPLE_WALLET_TYPE_1(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._64_BIT_RAW()
        binaryFormat.name = "Last Lock Apple Wallet Type 1"
        binaryFormat.tag = LastLockCredTemplates.TAG_APPLE_WALLET_TYPE_1

        return createDataLayout(binaryFormat)
    }

    @JvmStatic
    fun APPLE_WALLET_TYPE_2(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._64_BIT_RAW()
        binaryFormat.name = "Last Lock Apple Wallet Type 2"
        binaryFormat.tag = LastLockCredTemplates.TAG_APPLE_WALLET_TYPE_2

        return createDataLayout(binaryFormat)
    }

    @JvmStatic
    fun GOOGLE_WALLET_TYPE_1(): BasicDataLayout {
        val binaryFormat: BinaryFormat = CommonDataFormats._64_BIT_RAW()
        binaryFormat.name = "Last Lock Google Wallet Type 1"
        binaryFormat.tag = LastLockCredTemplates.TAG_GOOGLE_WALLET_TYPE_1

        return createDataLayout(binaryFormat)
    }

    /**
     * The name and tag must already be set on binaryFormat because they are copied from it here.
     * Setting them after this call would leave the layout holding the earlier values. The layout
     * is always returned enabled.
     */
    private fun createDataLayout(binaryFormat: BinaryFormat): BasicDataLayout {
        val dataLayout = BasicDataLayout()
        dataLayout.dataFormat = binaryFormat
        dataLayout.name = binaryFormat.name
        dataLayout.tag = binaryFormat.tag
        dataLayout.isEnabled = true
        return dataLayout
    }
}
