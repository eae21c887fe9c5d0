// Stand-in for the platform that loads this driver: the base of its persisted model and the owners of devices.
package z9.om

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.MappedSuperclass

@MappedSuperclass
abstract class Persistent {
    @Id
    @GeneratedValue
    var unid: Int? = null
}

@Entity
class Account : Persistent() {
    var name: String? = null
}

@Entity
class Node : Persistent() {
    var name: String? = null
}

@Entity
class Site : Persistent() {
    var timeZone: String? = null
}
