package z9.drivers.lastlock

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle for streaming Last Lock devices. Wraps a cancellation flag
 * and allows synchronous waiting for stream completion.
 */
class DeviceStreamHandle(
    private val cancelled: AtomicBoolean,
    private val completedLatch: CountDownLatch
) {
    /** Cancel the device stream. */
    fun cancel() {
        // Only suppresses further callbacks; completion still depends on the stream ending.
        cancelled.set(true)
    }

    /** Check if the stream has been cancelled. */
    fun isCancelled(): Boolean = cancelled.get()

    /**
     * Wait for the stream to complete.
     */
    fun awaitCompletion(timeout: Long): Boolean {
        // Timeout is in milliseconds; a false result means the stream is still open.
        return completedLatch.await(timeout, TimeUnit.MILLISECONDS)
    }

    /** Check if the stream has completed. */
    fun isCompleted(): Boolean = completedLatch.count == 0L
}
