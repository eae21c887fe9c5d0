// Stand-in for the platform that loads this driver: weekly schedules.
package z9.om.sched

import java.util.Date
import javax.persistence.CascadeType
import javax.persistence.ElementCollection
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.OneToMany
import javax.persistence.Temporal
import javax.persistence.TemporalType
import z9.om.Persistent

enum class SchedDay { SUN, MON, TUES, WED, THUR, FRI, SAT }

// A time of day range on the given days.
@Entity
class SchedElement : Persistent() {
    @Temporal(TemporalType.TIME)
    lateinit var start: Date
    @Temporal(TemporalType.TIME)
    lateinit var stop: Date
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    var schedDays: MutableSet<SchedDay> = mutableSetOf()
}

@Entity
class Sched : Persistent() {
    var multiLevel: Boolean? = null
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    var elements: MutableSet<SchedElement> = mutableSetOf()
}
