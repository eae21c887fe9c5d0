// Stand-in for the platform that loads this driver: what a device platform offers, found through its holder.
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

class DevPlatformInfo(val devPlatform: DevPlatform, private val factories: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>) {
    fun createFactory(type: DevCreationTemplateType): DevCreationTemplateDataFactory? =
        factories[type]?.getDeclaredConstructor()?.newInstance()
}

class DevPlatformInfoBuilder(private val devPlatform: DevPlatform) {
    private val factories = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>()

    fun add(type: DevCreationTemplateType, factoryClass: Class<out DevCreationTemplateDataFactory>) = apply { factories[type] = factoryClass }

    fun build() = DevPlatformInfo(devPlatform, factories)
}

interface DevPlatformInfoHolder {
    val instance: DevPlatformInfo
}
