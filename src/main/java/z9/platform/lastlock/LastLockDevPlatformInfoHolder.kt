/*
 * Describes the Last Lock device platform with one shared DevPlatformInfo, built once when the
 * companion loads, that registers IO_CONTROLLER_LAST_LOCK_INTEGRATION with the
 * DevCreationTemplateData_LAST_LOCK Factory class.
 */
package z9.platform.lastlock

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class LastLockDevPlatformInfoHolder : DevPlatformInfoHolder {
    /**
     * Every holder instance returns this same INSTANCE.
     */
    override val instance: DevPlatformInfo get() = INSTANCE

    companion object {
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(DevPlatform.LAST_LOCK).add(
            DevCreationTemplateType.IO_CONTROLLER_LAST_LOCK_INTEGRATION,
            DevCreationTemplateData_LAST_LOCK.Factory::class.java
        ).build()
    }
}
