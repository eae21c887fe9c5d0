// Stand-in for the platform that loads this driver: its controller and door devices.
package z9.om.dev.types

import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState

// For a cloud integration the password holds the service's API key.
@Embeddable
class ControllerConfig {
    @Enumerated(EnumType.STRING)
    var devCreationTemplateType: DevCreationTemplateType? = null
    var language: String? = null
    var devInitiatesConnection: Boolean = false
    var port: Int? = null
    var password: String? = null
    var disableEncryption: Boolean = false
}

@Entity
class Controller : Dev(DevType.CONTROLLER) {
    @Embedded
    var controllerConfig: ControllerConfig = ControllerConfig()
    @Enumerated(EnumType.STRING)
    var commState: CommState? = null
    @Enumerated(EnumType.STRING)
    var commEncryptionState: CommEncryptionState? = null
    @Enumerated(EnumType.STRING)
    var commOfflineReason: CommOfflineReason? = null
}

@Embeddable
class DoorConfig {
    var defaultDoorMode: String? = null
    var ignoreParentEmergencyStaticStateLocked: Boolean = false
    var ignoreParentEmergencyStaticStateUnlocked: Boolean = false
    var devActionsDisabled: Boolean = false
}

@Entity
class Door : Dev(DevType.DOOR) {
    @Embedded
    var doorConfig: DoorConfig = DoorConfig()
}
