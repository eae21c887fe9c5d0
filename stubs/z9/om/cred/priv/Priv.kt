// Stand-in for the platform that loads this driver: door access privileges.
package z9.om.cred.priv

import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.ForeignKey
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import z9.om.Persistent
import z9.om.dev.types.Door
import z9.om.sched.Sched

enum class PrivType { DOOR }

// Grants its doors during its schedule; no schedule means always.
@Entity
class DoorAccessPriv : Persistent() {
    var name: String? = null
    // A deleted door leaves the privileges that granted it.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(inverseForeignKey = ForeignKey(foreignKeyDefinition = "foreign key (doors_unid) references Door on delete cascade"))
    var doors: MutableSet<Door> = mutableSetOf()
    @ManyToOne
    var sched: Sched? = null
}
