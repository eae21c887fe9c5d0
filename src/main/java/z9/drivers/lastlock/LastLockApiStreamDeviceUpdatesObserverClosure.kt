/*
 * Passes each DeviceUpdate from the stream opened by LastLockApi.streamDeviceUpdates to the
 * caller's onUpdate callback. The cancelled flag and the latch it holds are the same objects the
 * returned DeviceStreamHandle wraps, so the handle sees this observer's state directly. A terminal
 * event counts the latch down from one to zero. It then runs the caller's error or completion
 * callback, unless cancel was called first. An exception from any callback is logged and dropped.
 */
package z9.drivers.lastlock

import io.grpc.stub.StreamObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.OrgOuterClass
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(LastLockApi::class.java, "z9.drivers.lastlock", "LastLockApi")

/**
 * Stream observer for device updates.
 */
class LastLockApiStreamDeviceUpdatesObserverClosure internal constructor(
    private val cancelled: AtomicBoolean,
    private val onUpdate: (OrgOuterClass.DeviceUpdate) -> Unit,
    private val lastLockApi: LastLockApi,
    private val completedLatch: CountDownLatch,
    private val errorCallback: (Throwable) -> Unit,
    private val completedCallback: () -> Unit
) : StreamObserver<OrgOuterClass.DeviceUpdate> {

    override fun onNext(update: OrgOuterClass.DeviceUpdate) {
        // Updates that arrive after cancel are discarded and never reach the callback.
        if (cancelled.get()) return
        try {
            onUpdate(update)
        } catch (ex: Exception) {
            logger.warn("${lastLockApi.logPrefix}streamDeviceUpdates: error in onUpdate callback: $ex")
        }
    }

    override fun onError(t: Throwable) {
        if (logger.isDebugEnabled) {
            logger.debug("${lastLockApi.logPrefix}streamDeviceUpdates: stream error: ${t.message}")
        }
        completedLatch.countDown()
        if (!cancelled.get()) {
            try {
                errorCallback(t)
            } catch (ex: Exception) {
                logger.warn("${lastLockApi.logPrefix}streamDeviceUpdates: error in onError callback: $ex")
            }
        }
    }

    override fun onCompleted() {
        if (logger.isDebugEnabled) {
            logger.debug("${lastLockApi.logPrefix}streamDeviceUpdates: stream completed")
        }
        // Counting down first means isCompleted already returns true when completedCallback runs.
        completedLatch.countDown()
        if (!cancelled.get()) {
            try {
                completedCallback()
            } catch (ex: Exception) {
                logger.warn("${lastLockApi.logPrefix}streamDeviceUpdates: error in onCompleted callback: $ex")
            }
        }
    }
}
