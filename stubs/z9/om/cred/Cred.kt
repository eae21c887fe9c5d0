// Stand-in for the platform that loads this driver: credentials, their holders and templates.
package z9.om.cred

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
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.Version
import z9.om.Account
import z9.om.Persistent
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType

enum class CredComponentPresence { REQUIRED, ABSENT }

enum class CredTechnology { PROX_ANY, MIFARE_CLASSIC, DESFIRE_ANY, PKOC, NFC_APPLE, NFC_GOOGLE }

@Embeddable
class CardPinTemplate {
    @ManyToOne
    var dataLayout: DataLayout? = null
    var anyDataLayout: Boolean? = null
    @Enumerated(EnumType.STRING)
    var credComponentPresence: CredComponentPresence? = null
    @Enumerated(EnumType.STRING)
    var credNumPresence: CredComponentPresence? = null
    @Enumerated(EnumType.STRING)
    var pinPresence: CredComponentPresence? = null
    @Enumerated(EnumType.STRING)
    var credTechnology: CredTechnology? = null
}

@Embeddable
class UserPassTemplate {
    @Enumerated(EnumType.STRING)
    var credComponentPresence: CredComponentPresence? = null
}

@Entity
class CredTemplate : Persistent() {
    var name: String? = null
    var tag: String? = null
    @Embedded
    var cardPinTemplate: CardPinTemplate = CardPinTemplate()
    @Embedded
    var userPassTemplate: UserPassTemplate = UserPassTemplate()
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    var allowedPrivTypes: MutableSet<PrivType> = mutableSetOf()
}

@Entity
class CredHolder : Persistent() {
    var name: String? = null
    var enabled: Boolean = true
}

@Embeddable
class CardPin {
    @Column(precision = 38, scale = 0)
    var credNum: BigInteger? = null
    var facilityCode: Int? = null
    @Column(precision = 38, scale = 0)
    var issueCode: BigInteger? = null
}

// The privilege kinds a credential may be given, as its template allows them.
class AllowedPrivTypes(val door: Boolean)

// Its version moves on every change, its privileges included, which is how door syncs see it changed.
@Entity
class Cred : Persistent() {
    @Version
    var version: Int = 0
    var name: String? = null
    var enabled: Boolean = true
    var effective: Date? = null
    var expires: Date? = null
    @ManyToOne
    var credHolder: CredHolder? = null
    @ManyToOne
    var account: Account? = null
    @ManyToOne
    var credTemplate: CredTemplate? = null
    @Embedded
    var cardPin: CardPin? = null
    @ManyToMany(fetch = FetchType.EAGER)
    var privileges: MutableSet<DoorAccessPriv> = mutableSetOf()

    val allowedPrivTypes: AllowedPrivTypes?
        get() = credTemplate?.let { AllowedPrivTypes(PrivType.DOOR in it.allowedPrivTypes) }
}
