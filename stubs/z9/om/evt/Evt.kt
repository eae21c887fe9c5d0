// Stand-in for the platform that loads this driver: its event log.
package z9.om.evt

import java.math.BigInteger
import java.util.Date
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.ForeignKey
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import z9.om.Persistent
import z9.om.cred.Cred
import z9.om.cred.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Controller

enum class EvtCode {
    CONTROLLER_ONLINE, CONTROLLER_OFFLINE,
    DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED, DOOR_LOCKED, DOOR_UNLOCKED,
    BATTERY_LOW, BATTERY_CRITICAL, BATTERY_FAIL, EXTERNAL,
}

enum class EvtSubCode { ACCESS_DENIED_UNKNOWN_CRED_NUM, ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT, ACCESS_DENIED_OUTSIDE_SCHED }

enum class EvtModifier { USED_CARD }

// What a read held when it matched no stored credential.
@Embeddable
class EvtCredRef(
    @Column(precision = 38, scale = 0) var credNum: BigInteger?,
    var facilityCode: Int?,
    @Column(precision = 38, scale = 0) var issueCode: BigInteger?,
)

@Entity
class Evt : Persistent() {
    @Enumerated(EnumType.STRING)
    var evtCode: EvtCode? = null
    @Enumerated(EnumType.STRING)
    var evtSubCode: EvtSubCode? = null
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    var modifiers: MutableSet<EvtModifier> = mutableSetOf()
    var externalId: String? = null
    var hwTime: Date? = null
    var created: Date? = null
    @ManyToOne
    var evtControllerRef: Controller? = null
    // The log keeps the events of a deleted device; they then name no device.
    @ManyToOne
    @JoinColumn(foreignKey = ForeignKey(foreignKeyDefinition = "foreign key (dev_unid) references Dev on delete set null"))
    var dev: Dev? = null
    @ManyToOne
    var cred: Cred? = null
    @ManyToOne
    var credHolder: CredHolder? = null
    @Embedded
    var evtCredRef: EvtCredRef? = null
    var data: String? = null
}
