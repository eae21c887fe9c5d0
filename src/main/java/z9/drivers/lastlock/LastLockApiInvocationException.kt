/*
 * Exception the LastLock client raises when a call fails or no connection exists.
 */
package z9.drivers.lastlock

class LastLockApiInvocationException : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(message: String) : super(message)
}
