// Stand-in for the platform that loads this driver: the layouts that tell how a card is read.
package z9.om.cred.datalayout

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Inheritance
import javax.persistence.InheritanceType
import javax.persistence.ManyToOne
import z9.om.Account
import z9.om.Persistent

enum class DataLayoutType { BASIC }

// Layouts are tried in priority order, lowest first.
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
abstract class DataLayout(@Enumerated(EnumType.STRING) val layoutType: DataLayoutType) : Persistent() {
    var name: String? = null
    var tag: String? = null
    var isEnabled: Boolean = true
    var priority: Int = 0
    @ManyToOne
    var account: Account? = null

    val enabled: Boolean
        get() = isEnabled
}
