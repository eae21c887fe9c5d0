// Stand-in for the platform that loads this driver: changes to a controller's state, each with the event it raises.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller

abstract class DevStateDelta(val evtBuilder: EvtBuilder? = null) {
    // Returns whether the controller's state changed.
    abstract fun applyTo(controller: Controller): Boolean
}

class CommStateDelta(val commState: CommState, evtBuilder: EvtBuilder) : DevStateDelta(evtBuilder) {
    override fun applyTo(controller: Controller) = (controller.commState != commState).also { controller.commState = commState }
}

class CommEncryptionStateDelta(val commEncryptionState: CommEncryptionState) : DevStateDelta() {
    override fun applyTo(controller: Controller) =
        (controller.commEncryptionState != commEncryptionState).also { controller.commEncryptionState = commEncryptionState }
}

class CommOfflineReasonDelta(val commOfflineReason: CommOfflineReason?) : DevStateDelta() {
    override fun applyTo(controller: Controller) =
        (controller.commOfflineReason != commOfflineReason).also { controller.commOfflineReason = commOfflineReason }
}
