// Stand-in for the platform that loads this driver: a detached reference to a device, safe to keep across sessions.
package z9.xml

import z9.om.dev.Dev

class DoorRef(dev: Dev) {
    val unid: Int = dev.unid!!
    val name: String? = dev.name
    val externalId: String? = dev.externalId

    override fun toString(): String = "Dev#$unid ($name)"
}
