/*
 * Observes the device-summary stream opened by LastLockApi.streamDeviceSummaries and passes each
 * DeviceSummaries batch to the caller's callback. It shares its cancelled flag and its one-count
 * latch with the DeviceStreamHandle. The handle's cancel silences all three callbacks. Either
 * onError or onCompleted releases the latch, so awaitCompletion and isCompleted then see the
 * stream as ended. Callback exceptions are logged at warn level under the API's log prefix and are
 * not rethrown.
 */
package z9.drivers.lastlock

import io.grpc.stub.StreamObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.OrgOuterClass
import z9.util.UnobfuscatedLoggerFactory

/**
 * Uses the LastLockApi logger and category, so stream messages appear next to the client's own.
 */
private val logger = UnobfuscatedLoggerFactory.getLogger(LastLockApi::class.java, "z9.drivers.lastlock", "LastLockApi")

/**
 * Stream observer for device summaries.
 */
class LastLockApiStreamDeviceSummariesObserverClosure internal constructor(
    private val cancelled: AtomicBoolean,
    private val onSummaries: (OrgOuterClass.DeviceSummaries) -> Unit,
    private val lastLockApi: LastLockApi,
    private val completedLatch: CountDownLatch,
    private val errorCallback: (Throwable) -> Unit,
    private val completedCallback: () -> Unit
) : StreamObserver<OrgOuterClass.DeviceSummaries> {

    override fun onNext(summaries: OrgOuterClass.DeviceSummaries) {
        if (cancelled.get()) return
        try {
            onSummaries(summaries)
        } catch (ex: Exception) {
            logger.warn("${lastLockApi.logPrefix}streamDeviceSummaries: error in onSummaries callback: $ex")
        }
    }

    override fun onError(t: Throwable) {
        if (logger.isDebugEnabled) {
            logger.debug("${lastLockApi.logPrefix}streamDeviceSummaries: stream error: ${t.message}")
        }
        // Released whether or not the stream was cancelled, so a thread waiting on the handle is
        // not left blocked after an error.
        completedLatch.countDown()
        if (!cancelled.get()) {
            try {
                errorCallback(t)
            } catch (ex: Exception) {
                logger.warn("${lastLockApi.logPrefix}streamDeviceSummaries: error in onError callback: $ex")
            }
        }
    }

    override fun onCompleted() {
        if (logger.isDebugEnabled) {
            logger.debug("${lastLockApi.logPrefix}streamDeviceSummaries: stream completed")
        }
        completedLatch.countDown()
        if (!cancelled.get()) {
            try {
                completedCallback()
            } catch (ex: Exception) {
                logger.warn("${lastLockApi.logPrefix}streamDeviceSummaries: error in onCompleted callback: $ex")
            }
        }
    }
}
