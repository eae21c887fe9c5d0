// Stand-in for the platform that loads this driver: its device model.
package z9.om.dev

import java.util.Date
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Inheritance
import javax.persistence.InheritanceType
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import z9.om.Account
import z9.om.Node
import z9.om.Persistent
import z9.om.Site
import z9.om.api.DevCreationTemplateType

enum class DevType { CONTROLLER, DOOR }

enum class DevPlatform { LAST_LOCK }

enum class DevSubType { IO_CONTROLLER_INTEGRATION, DOOR }

enum class DevMod(val devSubType: DevSubType) {
    IO_CONTROLLER_LAST_LOCK_INTEGRATION(DevSubType.IO_CONTROLLER_INTEGRATION),
    DOOR_LAST_LOCK(DevSubType.DOOR),
}

enum class DevUse { IO_CONTROLLER_SECONDARY }

enum class DevAuthenticationType { API_KEY }

@Embeddable
class DevConfig {
    @Enumerated(EnumType.STRING)
    var devCreationTemplateType: DevCreationTemplateType? = null
}

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
abstract class Dev(@Enumerated(EnumType.STRING) val devType: DevType) : Persistent() {
    var name: String? = null
    @Enumerated(EnumType.STRING)
    var devPlatform: DevPlatform? = null
    @Enumerated(EnumType.STRING)
    lateinit var devMod: DevMod
    @Enumerated(EnumType.STRING)
    var devSubType: DevSubType? = null
    @Enumerated(EnumType.STRING)
    var devUse: DevUse? = null
    var externalId: String? = null
    var address: String? = null
    var enabled: Boolean = false
    var created: Date? = null
    var lastModified: Date? = null
    var timeZone: String? = null
    var ignoreDaylightSavings: Boolean? = null
    @ManyToOne
    var physicalParent: Dev? = null
    @OneToMany(mappedBy = "physicalParent")
    var physicalChildren: MutableSet<Dev> = mutableSetOf()
    @ManyToOne
    var node: Node? = null
    @ManyToOne
    var account: Account? = null
    @ManyToOne
    var site: Site? = null
    @Embedded
    var devConfig: DevConfig = DevConfig()
}
