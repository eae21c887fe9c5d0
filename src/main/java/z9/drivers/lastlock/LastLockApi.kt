package z9.drivers.lastlock

import z9.util.UnobfuscatedLoggerFactory

/**
 * Shares its logger name with the stream observers in this package.
 */
private val logger = UnobfuscatedLoggerFactory.getLogger(LastLockApi::class.java, "z9.drivers.lastlock", "LastLockApi")
