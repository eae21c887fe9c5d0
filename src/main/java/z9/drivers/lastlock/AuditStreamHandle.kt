package z9.drivers.lastlock

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle for streaming Last Lock audits. Wraps a cancellation flag
 * and allows synchronous waiting for stream completion.
 */
class AuditStreamHandle(
    private val cancelled: AtomicBoolean,
    private val completedLatch: CountDownLatch
) {
    /** Cancel the audit stream. */
    fun cancel() {
        // Setting the flag only stops callbacks; the shared latch is released only when the stream
        // itself completes or fails.
        cancelled.set(true)
    }

    /** Check if the stream has been cancelled. */
    fun isCancelled(): Boolean = cancelled.get()

    /**
     * Wait for the stream to complete.
     *
     * @param timeout Maximum time to wait in milliseconds
     * @return true if stream completed within timeout, false if timed out
     */
    fun awaitCompletion(timeout: Long): Boolean {
        // Blocks the caller; returns false on timeout without cancelling, and returns true
        // immediately once the stream has ended.
        return completedLatch.await(timeout, TimeUnit.MILLISECONDS)
    }

    /** Check if the stream has completed. */
    fun isCompleted(): Boolean = completedLatch.count == 0L
}
