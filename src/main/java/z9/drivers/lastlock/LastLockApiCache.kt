package z9.drivers.lastlock

import lastlock.api.CredentialOuterClass
import org.OrgOuterClass
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(LastLockApiCache::class.java, "z9.drivers.lastlock", "LastLockApiCache")

/**
 * In-memory cache for Last Lock devices and credentials.
 *
 * Credentials are stored as Credential protos directly, keyed by credUnid.
 */
class LastLockApiCache(private val logPrefix: String) {

    /** Cache of devices indexed by deviceId. */
    private val devices = mutableMapOf<Int, OrgOuterClass.DeviceSummary>()

    /** Cache of credentials indexed by deviceId, then by credUnid. */
    private val deviceCredentials = mutableMapOf<Int, MutableMap<Int, CredentialOuterClass.Credential>>()

    /**
     * Load devices from a full device list.
     * Clears existing cache and repopulates.
     *
     * Also logs credentials reported by each device as a diagnostic aid.
     */
    fun loadDevices(deviceList: List<OrgOuterClass.DeviceSummary>) {
        // Only devices are replaced; credentials cached under device IDs that are no longer listed
        // remain until removed.
        devices.clear()
        for (device in deviceList) {
            // A duplicate deviceId in the list keeps the last entry.
            devices[device.deviceId] = device

            // Log credentials reported by this device (diagnostic only).
            if (device.hasCredentials() && device.credentials.credentialsCount > 0) {
                logger.info("${logPrefix}Device ${device.deviceId}: Last Lock reports ${device.credentials.credentialsCount} credential(s):")
                for (cred in device.credentials.credentialsList) {
                    val typeStr = if (cred.hasCredentialType()) cred.credentialType.toString() else "unknown"
                    // Only the length of the credential data is logged, never its contents
                    val dataInfo = if (cred.hasData()) {
                        "${cred.data.size()} bytes"
                    } else "none"
                    logger.info("${logPrefix}  - type=$typeStr, data=$dataInfo")
                }
            } else {
                logger.info("${logPrefix}Device ${device.deviceId}: Last Lock reports 0 credentials")
            }
        }
        // The maps are plain mutable maps, so callers must serialize access themselves.
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}Loaded ${devices.size} devices into cache")
        }
    }

    /**
     * Get a device by deviceId. Returns null if not found.
     */
    fun getDevice(deviceId: Int): OrgOuterClass.DeviceSummary? {
        return devices[deviceId]
    }

    /**
     * Get all devices.
     */
    fun getDevices(): List<OrgOuterClass.DeviceSummary> {
        // Returns a snapshot copy; later cache changes do not affect it.
        return devices.values.toList()
    }

    /**
     * Get all device IDs in the cache.
     */
    fun getDeviceIds(): Set<Int> {
        // A copy, so callers may iterate while the cache changes.
        return devices.keys.toSet()
    }

    /**
     * Update a device in the cache.
     */
    fun putDevice(device: OrgOuterClass.DeviceSummary) {
        // Replaces any existing entry for the ID but leaves its credentials untouched.
        devices[device.deviceId] = device
    }

    /**
     * Remove a device from the cache.
     */
    fun removeDevice(deviceId: Int) {
        devices.remove(deviceId)
        // Credentials are dropped along with the device so no orphaned entries remain.
        deviceCredentials.remove(deviceId)
    }

    /**
     * Store a credential in the cache, keyed by credUnid.
     * @param deviceId the device ID
     * @param credUnid the credential unique ID
     * @param credential the Credential proto
     */
    fun setCredential(deviceId: Int, credUnid: Int, credential: CredentialOuterClass.Credential) {
        // Creates the per-device map on first use, even for a device not in the device cache; a
        // repeated credUnid overwrites the earlier entry.
        deviceCredentials.getOrPut(deviceId) { mutableMapOf() }[credUnid] = credential
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}setCredential: deviceId=$deviceId, credUnid=$credUnid")
        }
    }

    /**
     * Remove a credential from the cache by credUnid.
     */
    fun removeCredential(deviceId: Int, credUnid: Int) {
        // A no-op when the device or credUnid is unknown.
        deviceCredentials[deviceId]?.remove(credUnid)
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}removeCredential: deviceId=$deviceId, credUnid=$credUnid")
        }
    }

    /**
     * Get all credentials for a device.
     * @return List of credentials, or empty list if device not found
     */
    fun getCredentials(deviceId: Int): List<CredentialOuterClass.Credential> {
        // Returns a copy in map insertion order; an unknown device gives an empty list.
        return deviceCredentials[deviceId]?.values?.toList() ?: emptyList()
    }

    /**
     * Get all credential entries (credUnid -> Credential) for a device.
     * @return List of (credUnid, Credential) pairs, or empty list if device not found
     */
    fun getCredentialEntries(deviceId: Int): List<Pair<Int, CredentialOuterClass.Credential>> {
        // Pairs are built fresh, so the result does not reflect later changes.
        return deviceCredentials[deviceId]?.map { (credUnid, cred) -> credUnid to cred } ?: emptyList()
    }

    /**
     * Get a specific credential from the cache by credUnid.
     * @return Credential or null if not found
     */
    fun getCredential(deviceId: Int, credUnid: Int): CredentialOuterClass.Credential? {
        return deviceCredentials[deviceId]?.get(credUnid)
    }

    /**
     * Clear all credentials for a device.
     */
    fun clearCredentials(deviceId: Int) {
        // Empties the map but keeps the device key, so getCredentials returns an empty list.
        deviceCredentials[deviceId]?.clear()
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}clearCredentials: deviceId=$deviceId")
        }
    }

    /**
     * Clear the entire cache.
     */
    fun clear() {
        devices.clear()
        // Clears both maps so that no credentials outlive their devices.
        deviceCredentials.clear()
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}Cache cleared")
        }
    }
}
