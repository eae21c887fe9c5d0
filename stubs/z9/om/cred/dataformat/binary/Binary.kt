// Stand-in for the platform that loads this driver: binary card formats, fields at fixed bit positions.
package z9.om.cred.dataformat.binary

import java.math.BigInteger
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Embeddable
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.OrderColumn
import z9.om.Persistent
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.DataFormatType

enum class BinaryElementType { FIELD }

// Bits startBit until startBit + length, counted from the first bit read; a static value is fixed in every card.
@Embeddable
class FieldBinaryElement(
    @Enumerated(EnumType.STRING) var field: DataFormatField,
    var startBit: Int,
    var length: Int,
    @Column(precision = 38, scale = 0) var staticValue: BigInteger? = null,
) {
    @Enumerated(EnumType.STRING)
    var type: BinaryElementType = BinaryElementType.FIELD
}

@Entity
class BinaryFormat : Persistent() {
    var name: String? = null
    var tag: String? = null
    var maxBits: Int = 0
    @Enumerated(EnumType.STRING)
    var dataFormatType: DataFormatType = DataFormatType.BINARY
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    var elements: MutableList<FieldBinaryElement> = mutableListOf()
}
