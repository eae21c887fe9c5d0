/*
 * Receives the audit stream opened by LastLockApi.streamAudits and passes each audit to the
 * caller's callback until the stream is cancelled. It shares the cancelled flag and the completion
 * latch with the AuditStreamHandle returned to the caller. Cancelling only stops the callbacks.
 * When the stream ends, by error or by completion, the latch is released, and awaitCompletion
 * waits on that latch. Exceptions thrown by any callback are logged as warnings and not rethrown.
 */
package z9.drivers.lastlock

import io.grpc.stub.StreamObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import lastlock.api.AuditOuterClass
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(LastLockApi::class.java, "z9.drivers.lastlock", "LastLockApi")

/**
 * Stream observer for audit events.
 *
 * Handles incoming audit events, error/completion callbacks, and manages
 * the completion latch for synchronous waiting.
 */
class LastLockApiStreamAuditsObserverClosure internal constructor(
    private val cancelled: AtomicBoolean,
    private val onAudit: (AuditOuterClass.ReceivedAudit) -> Unit,
    private val lastLockApi: LastLockApi,
    private val completedLatch: CountDownLatch,
    private val errorCallback: (Throwable) -> Unit,
    private val completedCallback: () -> Unit
) : StreamObserver<AuditOuterClass.ReceivedAudit> {

    override fun onNext(audit: AuditOuterClass.ReceivedAudit) {
        // Cancelling only sets this flag, so audits that still arrive afterwards are dropped here.
        if (cancelled.get()) return
        try {
            onAudit(audit)
        } catch (ex: Exception) {
            logger.warn("${lastLockApi.logPrefix}streamAudits: error in onAudit callback: $ex")
        }
    }

    override fun onError(t: Throwable) {
        if (logger.isDebugEnabled) {
            logger.debug("${lastLockApi.logPrefix}streamAudits: stream error: ${t.message}")
        }
        // The latch is counted down before the callback, so awaitCompletion returns even when the
        // stream was cancelled or the callback throws.
        completedLatch.countDown()
        if (!cancelled.get()) {
            try {
                errorCallback(t)
            } catch (ex: Exception) {
                logger.warn("${lastLockApi.logPrefix}streamAudits: error in onError callback: $ex")
            }
        }
    }

    override fun onCompleted() {
        if (logger.isDebugEnabled) {
            logger.debug("${lastLockApi.logPrefix}streamAudits: stream completed")
        }
        completedLatch.countDown()
        if (!cancelled.get()) {
            try {
                completedCallback()
            } catch (ex: Exception) {
                logger.warn("${lastLockApi.logPrefix}streamAudits: error in onCompleted callback: $ex")
            }
        }
    }
}
