// Stand-in for the platform that loads this driver: the exceptions and interfaces drivers share.
package z9.drivers

import z9.drivers.apisync.DoorApiSyncDriverBase.DoorState
import z9.om.dev.Dev
import z9.om.dev.state.CommOfflineReason
import z9.om.sched.Sched

class CommOfflineReasonException : Exception {
    val commOfflineReason: CommOfflineReason

    constructor(commOfflineReason: CommOfflineReason, message: String) : super(message) {
        this.commOfflineReason = commOfflineReason
    }

    constructor(commOfflineReason: CommOfflineReason, cause: Throwable) : super(cause) {
        this.commOfflineReason = commOfflineReason
    }
}

class ControllerOfflineException(message: String) : Exception(message)

// The object cannot be sent to the hardware; the message says why.
class SkipDomainObjectException(message: String) : Exception(message)

object DriverBase {
    @JvmStatic
    fun logPrefix(dev: Dev): String = "[${dev.javaClass.simpleName.substringBefore('$')} ${dev.unid} ${dev.name}] "
}

object SchedHardwareSupport {
    @JvmStatic
    fun requireBasicWeeklySched(sched: Sched) {
        if (sched.multiLevel == true) throw SkipDomainObjectException("multiLevel sched ${sched.unid}")
    }
}

interface IoDriverDoorStateExtension

// A request to a door's console; drivers that have none to send return null.
class ConsoleRequest

interface DoorDriver {
    fun createStateExtension(): IoDriverDoorStateExtension?

    fun setAlarmThreshold(door: DoorState?, alarmThresholdMs: Int): ConsoleRequest?
}
