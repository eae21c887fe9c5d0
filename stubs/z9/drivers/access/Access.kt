// Stand-in for the platform that loads this driver: the rules that decide whether a credential opens a door.
package z9.drivers.access

import java.math.BigInteger
import java.util.Date
import org.joda.time.DateTime
import z9.drivers.access.dataformat.DecodedRead
import z9.om.cred.Cred
import z9.om.cred.dataformat.DataFormatField
import z9.om.dev.types.Door

object AccessTransaction {
    @JvmStatic
    fun isEnabledIncludingCredHolder(cred: Cred): Boolean = cred.enabled && cred.credHolder?.enabled != false

    @JvmStatic
    fun getEffective(cred: Cred): Date? = cred.effective

    @JvmStatic
    fun getExpires(cred: Cred): Date? = cred.expires
}

// Access at all times, during the given schedules, or never (not always and no schedules).
class SchedsOrAlways(val always: Boolean, val schedUnids: List<Int>) {
    val isNever: Boolean
        get() = !always && schedUnids.isEmpty()

    companion object {
        // From the credential's door privileges that include the door; a privilege without a schedule grants always.
        @JvmStatic
        fun getAccessGrantedScheds(cred: Cred, door: Door, now: DateTime): SchedsOrAlways {
            val privs = cred.privileges.filter { priv -> priv.doors.any { it.unid == door.unid } }
            if (privs.any { it.sched == null }) return SchedsOrAlways(true, emptyList())
            return SchedsOrAlways(false, privs.mapNotNull { it.sched?.unid }.distinct())
        }
    }
}

object DoorAccessTransaction {
    class DecodedReadFields(val credNum: BigInteger?, val facilityCode: Int?, val issueCode: BigInteger?)

    @JvmStatic
    fun extractDecodedReadFields_Tuple(decodedRead: DecodedRead): DecodedReadFields {
        fun value(field: DataFormatField) = decodedRead.elements.firstOrNull { it.field == field }?.value
        return DecodedReadFields(value(DataFormatField.CRED_NUM), value(DataFormatField.FACILITY_CODE)?.toInt(), value(DataFormatField.ISSUE_CODE))
    }
}
