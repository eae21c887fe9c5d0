package z9.drivers.lastlock

import z9.util.UnobfuscatedLoggerFactory

/**
 * File-level logger, private to this file.
 */
private val logger = UnobfuscatedLoggerFactory.getLogger(Domain2LastLock::class.java, "z9.drivers.lastlock", "Domain2LastLock")
