// Stand-in for the platform that loads this driver: a layout that reads one binary format.
package z9.om.cred.datalayout.basic

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.ManyToOne
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.DataLayoutType

@Entity
class BasicDataLayout : DataLayout(DataLayoutType.BASIC) {
    @ManyToOne(cascade = [CascadeType.ALL])
    var dataFormat: BinaryFormat? = null
}
