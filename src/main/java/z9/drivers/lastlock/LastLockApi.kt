package z9.drivers.lastlock

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import lastlock.api.AuditOuterClass.ReceivedAudit
import lastlock.api.CredentialOuterClass.Credential
import lastlock.api.Lockmodes.LockModes
import org.OrgGrpc
import org.OrgOuterClass.AssignmentsRequest
import org.OrgOuterClass.Configuration
import org.OrgOuterClass.Configurations
import org.OrgOuterClass.Credentials
import org.OrgOuterClass.DeviceSummaries
import org.OrgOuterClass.DeviceSummary
import org.OrgOuterClass.DeviceUpdate
import org.OrgOuterClass.ListAuditsRequest
import org.OrgOuterClass.ListDevicesRequest
import org.OrgOuterClass.SetDeviceModeRequest
import org.OrgOuterClass.StreamDeviceUpdatesRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import z9.util.UnobfuscatedLoggerFactory

/**
 * Shares its logger name with the stream observers in this package.
 */
private val logger = UnobfuscatedLoggerFactory.getLogger(LastLockApi::class.java, "z9.drivers.lastlock", "LastLockApi")

/**
 * LastLock gRPC API client for communicating with LastLock/Sargent devices.
 *
 * Example usage:
 * ```kotlin
 * val api = LastLockApi(host, 443)
 * api.connect()
 * try {
 *     val devices = api.listDeviceSummaries()
 *     for (device in devices) {
 *         println("Device: ${device.deviceId}, status: ${device.status?.doorState}")
 *     }
 * } finally {
 *     api.disconnect()
 * }
 * ```
 *
 * @param host gRPC server host
 * @param port gRPC server port (typically 443 for TLS)
 * @param usePlaintext If true, use plaintext connection (no TLS). Default false.
 * @param apiKey Optional API key for Bearer authentication. If provided, each gRPC
 *               request will include an "Authorization: Bearer <apiKey>" header.
 */
class LastLockApi(
    private val host: String,
    private val port: Int,
    private val usePlaintext: Boolean = false,
    private val apiKey: String? = null,
    internal val logPrefix: String = ""
) {
    /**
     * All three are set together by connect() and cleared together by disconnect(); they are plain
     * vars with no locking, so connect and disconnect should not race with calls.
     */
    private var channel: ManagedChannel? = null
    private var blockingStub: OrgGrpc.OrgBlockingStub? = null
    private var asyncStub: OrgGrpc.OrgStub? = null

    /**
     * Connect to the LastLock gRPC server.
     *
     * If an API key was provided in the constructor, it will be added to all
     * gRPC requests as a Bearer token in the Authorization header.
     */
    fun connect() {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}Connecting to $host:$port (plaintext=$usePlaintext, hasApiKey=${apiKey != null})")
        }

        // Each connect() builds a fresh channel and overwrites the field; a channel from an
        // earlier connect() that was never disconnected is not shut down here.
        val builder = ManagedChannelBuilder.forAddress(host, port)

        if (usePlaintext) {
            // Plaintext sends everything, including the Bearer header when an API key is set,
            // unencrypted.
            builder.usePlaintext()
        } else {
            // Use system trust store for TLS
            builder.useTransportSecurity()
        }

        // Keep-alive settings to maintain long-lived streaming connections
        // Send keepalive pings every 60 seconds after activity
        builder.keepAliveTime(60, TimeUnit.SECONDS)
        // Wait 10 seconds for keepalive response
        builder.keepAliveTimeout(10, TimeUnit.SECONDS)
        // Send keepalive even without active RPCs to maintain streaming connections
        builder.keepAliveWithoutCalls(true)

        channel = builder.build()

        // Create stubs, optionally with Bearer token authentication
        if (apiKey != null) {
            // Call credentials are attached to each stub, so both blocking and streaming calls
            // carry the key.
            val credentials = BearerTokenCredentials(apiKey)
            blockingStub = OrgGrpc.newBlockingStub(channel!!).withCallCredentials(credentials)
            asyncStub = OrgGrpc.newStub(channel!!).withCallCredentials(credentials)
        } else {
            blockingStub = OrgGrpc.newBlockingStub(channel!!)
            asyncStub = OrgGrpc.newStub(channel!!)
        }

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}Connected to $host:$port")
        }
    }

    /**
     * Disconnect from the LastLock gRPC server.
     */
    fun disconnect() {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}Disconnecting from $host:$port")
        }
        // shutdown() lets in-flight calls finish; calls still running after the 5 s wait are not
        // cancelled here, and the fields are cleared regardless.
        channel?.shutdown()
        try {
            channel?.awaitTermination(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            logger.warn("${logPrefix}Interrupted while waiting for channel termination")
        }
        channel = null
        blockingStub = null
        asyncStub = null
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}Disconnected")
        }
    }

    /**
     * Check if connected to the server.
     */
    val isConnected: Boolean
        get() = channel != null && !channel!!.isShutdown && !channel!!.isTerminated

    // ==================== Device Query Methods ====================

    /**
     * List all devices accessible by the API key.
     *
     * @return List of device summaries with status information
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun listDeviceSummaries(): List<DeviceSummary> {
        // Every call needs a prior connect(); after disconnect() the stubs are null again and this
        // throws at once.
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}listDeviceSummaries")
        }

        // The catch is broad, so any failure, gRPC status or not, comes out as
        // LastLockApiInvocationException with the cause kept.
        try {
            val request = ListDevicesRequest.newBuilder().build()
            val response = stub.listDeviceSummaries(request)

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}listDeviceSummaries: returned ${response.deviceSummariesCount} devices")
            }

            return response.deviceSummariesList
        } catch (e: Exception) {
            throw LastLockApiInvocationException("listDeviceSummaries failed: $e", e)
        }
    }

    /**
     * List specific devices by ID.
     *
     * @param deviceIds List of device IDs to query
     * @return List of device summaries with status information
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun listDeviceSummaries(deviceIds: List<Int>): List<DeviceSummary> {
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}listDeviceSummaries: deviceIds=$deviceIds")
        }

        try {
            val request = ListDevicesRequest.newBuilder()
                .addAllDeviceIds(deviceIds)
                .build()
            val response = stub.listDeviceSummaries(request)

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}listDeviceSummaries: returned ${response.deviceSummariesCount} devices")
            }

            return response.deviceSummariesList
        } catch (e: Exception) {
            throw LastLockApiInvocationException("listDeviceSummaries failed: $e", e)
        }
    }

    /**
     * List audit events.
     *
     * @return List of received audit events
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun listAudits(): List<ReceivedAudit> {
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}listAudits")
        }

        try {
            val request = ListAuditsRequest.newBuilder().build()
            val response = stub.listAudits(request)

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}listAudits: returned ${response.auditsCount} audits")
            }

            return response.auditsList
        } catch (e: Exception) {
            throw LastLockApiInvocationException("listAudits failed: $e", e)
        }
    }

    /**
     * List audit events with optional time range and device filtering.
     *
     * @param serverTimeAfter Only return audits after this timestamp (optional)
     * @param serverTimeBefore Only return audits before this timestamp (optional)
     * @param deviceIds Only return audits for these devices (optional)
     * @return List of received audit events
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun listAudits(
        serverTimeAfter: Int? = null,
        serverTimeBefore: Int? = null,
        deviceIds: List<Int>? = null
    ): List<ReceivedAudit> {
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}listAudits: serverTimeAfter=$serverTimeAfter, serverTimeBefore=$serverTimeBefore, deviceIds=$deviceIds")
        }

        try {
            val requestBuilder = ListAuditsRequest.newBuilder()
            // Only supplied bounds are set; unset fields go out at the protobuf default and cannot
            // be told apart from an explicit default value.
            if (serverTimeAfter != null) requestBuilder.serverTimeAfter = serverTimeAfter
            if (serverTimeBefore != null) requestBuilder.serverTimeBefore = serverTimeBefore
            // An empty list and null send the same request, since an empty repeated field is not
            // encoded.
            if (deviceIds != null) requestBuilder.addAllDeviceIds(deviceIds)

            val response = stub.listAudits(requestBuilder.build())

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}listAudits: returned ${response.auditsCount} audits")
            }

            return response.auditsList
        } catch (e: Exception) {
            throw LastLockApiInvocationException("listAudits failed: $e", e)
        }
    }

    // ==================== Device Control Methods ====================

    /**
     * Assign credentials to devices.
     *
     * @param assignments Map of device ID to credentials to assign
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun assign(assignments: Map<Int, List<Credential>>) {
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        logger.info("${logPrefix}assign: sending ${assignments.size} device assignment(s)")

        try {
            val requestBuilder = AssignmentsRequest.newBuilder()
            // Each map entry becomes one assignments entry keyed by device ID; an empty map still
            // sends a request, with no assignments.
            for ((deviceId, credentials) in assignments) {
                logger.info("${logPrefix}assign: deviceId=$deviceId, ${credentials.size} credential(s):")
                for (cred in credentials) {
                    val typeStr = if (cred.hasCredentialType()) {
                        cred.credentialType.toString()
                    } else {
                        "unknown"
                    }
                    val dataHex = if (cred.hasData()) {
                        // Each byte becomes two lowercase hex digits, so a 4-byte value 0x0A 0xFF
                        // 0x00 0x10 logs as "0aff0010"; an empty but present field logs as "".
                        cred.data.toByteArray().joinToString("") { "%02x".format(it) }
                    } else {
                        "none"
                    }
                    // A credential with neither schedule is labelled "24/7"; a range schedule
                    // takes precedence if both are present.
                    val scheduleDesc = when {
                        cred.hasRangeSchedule() -> "rangeSchedule(${cred.rangeSchedule.rangesCount} ranges)"
                        cred.hasBitmapSchedule() -> "bitmapSchedule"
                        else -> "24/7"
                    }
                    logger.info("${logPrefix}assign:   - type=$typeStr, data=$dataHex, schedule=$scheduleDesc")
                }

                val credentialList = Credentials.newBuilder()
                    .addAllCredentials(credentials)
                    .build()
                requestBuilder.putAssignments(deviceId, credentialList)
            }

            // The blocking call throws on a non-OK status, which the catch below wraps with its
            // message and cause.
            stub.assign(requestBuilder.build())
            logger.info("${logPrefix}assign: completed successfully")

            // Verify what was actually saved
            val verifyDevices = listDeviceSummaries(assignments.keys.toList())
            for (device in verifyDevices) {
                // Devices the server returns that were not in the request count as sent=0;
                // requested devices the server omits produce no verify line at all.
                val expected = assignments[device.deviceId]?.size ?: 0
                val actual = if (device.hasCredentials()) device.credentials.credentialsCount else 0
                logger.info("${logPrefix}assign: verify deviceId=${device.deviceId}: sent=$expected, Last Lock reports=$actual")
                // Credential data is logged here in full hex, so the info log carries the raw
                // credential bytes for every assigned device.
                if (device.hasCredentials() && device.credentials.credentialsCount > 0) {
                    for (cred in device.credentials.credentialsList) {
                        val typeStr = if (cred.hasCredentialType()) cred.credentialType.toString() else "unknown"
                        val dataHex = if (cred.hasData()) cred.data.toByteArray().joinToString("") { "%02x".format(it) } else "none"
                        logger.info("${logPrefix}assign: verify   - type=$typeStr, data=$dataHex")
                    }
                }
            }
        } catch (e: Exception) {
            throw LastLockApiInvocationException("assign failed: $e", e)
        }
    }

    /**
     * Assign credentials to a single device.
     *
     * @param deviceId Device ID
     * @param credentials Credentials to assign
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun assign(deviceId: Int, credentials: List<Credential>) {
        // The single-device form builds a one-entry map, so logging and read-back behave exactly
        // as for the map form.
        assign(mapOf(deviceId to credentials))
    }

    /**
     * Set device configuration.
     *
     * @param configurations Map of device ID to configuration
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun setConfiguration(configurations: Map<Int, Configuration>) {
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}setConfiguration: ${configurations.size} configurations")
        }

        try {
            val requestBuilder = Configurations.newBuilder()
            // Duplicate keys cannot occur since the input is a map; one request carries every
            // device's configuration.
            for ((deviceId, config) in configurations) {
                requestBuilder.putConfigurations(deviceId, config)
            }

            stub.setConfiguration(requestBuilder.build())

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}setConfiguration: completed")
            }
        } catch (e: Exception) {
            throw LastLockApiInvocationException("setConfiguration failed: $e", e)
        }
    }

    /**
     * Set device lock mode.
     *
     * @param deviceId Device ID
     * @param modes Lock modes to set
     * @throws LastLockApiInvocationException on gRPC error
     */
    fun sendLockMode(deviceId: Int, modes: LockModes) {
        val stub = blockingStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}sendLockMode: deviceId=$deviceId, modes=$modes")
        }

        try {
            val request = SetDeviceModeRequest.newBuilder()
                .setDeviceId(deviceId)
                .setModes(modes)
                .build()

            stub.sendLockMode(request)

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}sendLockMode: completed")
            }
        } catch (e: Exception) {
            throw LastLockApiInvocationException("sendLockMode failed: $e", e)
        }
    }

    // ==================== Streaming Methods ====================

    /**
     * Stream audit events from the server.
     * Returns a handle that can be used to cancel the stream.
     *
     * @param serverTimeAfter Only stream audits after this timestamp (optional)
     * @param deviceIds Only stream audits for these devices (optional)
     * @param onAudit Callback for each audit event received
     * @param onError Callback for errors
     * @param onCompleted Callback when stream completes
     * @return Handle to cancel the stream
     */
    fun streamAudits(
        serverTimeAfter: Int? = null,
        deviceIds: List<Int>? = null,
        onAudit: (ReceivedAudit) -> Unit,
        onError: (Throwable) -> Unit,
        onCompleted: () -> Unit
    ): AuditStreamHandle {
        val stub = asyncStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}streamAudits: serverTimeAfter=$serverTimeAfter, deviceIds=$deviceIds")
        }

        val requestBuilder = ListAuditsRequest.newBuilder()
        if (serverTimeAfter != null) requestBuilder.serverTimeAfter = serverTimeAfter
        if (deviceIds != null) requestBuilder.addAllDeviceIds(deviceIds)

        // The flag and the latch are shared by the observer and the returned handle; that shared
        // state is how cancelling and waiting for the end of the stream reach each other.
        val cancelled = AtomicBoolean(false)
        // Starts at 1, so it is released once, when the observer sees the stream end.
        val completedLatch = CountDownLatch(1)

        val observer = LastLockApiStreamAuditsObserverClosure(cancelled, onAudit, this, completedLatch, onError, onCompleted)

        // The call returns at once; results arrive on gRPC threads through the observer, so the
        // callbacks must be safe to run off the caller's thread.
        stub.streamAudits(requestBuilder.build(), observer)

        return AuditStreamHandle(cancelled, completedLatch)
    }

    /**
     * Stream device summaries from the server.
     * Returns a handle that can be used to cancel the stream.
     *
     * @param createdAtOrAfter Only stream devices created at or after this timestamp (optional)
     * @param deviceIds Only stream these specific devices (optional)
     * @param onSummaries Callback for each batch of device summaries received
     * @param onError Callback for errors
     * @param onCompleted Callback when stream completes
     * @return Handle to cancel the stream
     */
    fun streamDeviceSummaries(
        createdAtOrAfter: Long? = null,
        deviceIds: List<Int>? = null,
        onSummaries: (DeviceSummaries) -> Unit,
        onError: (Throwable) -> Unit,
        onCompleted: () -> Unit
    ): DeviceStreamHandle {
        val stub = asyncStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}streamDeviceSummaries: createdAtOrAfter=$createdAtOrAfter, deviceIds=$deviceIds")
        }

        val requestBuilder = ListDevicesRequest.newBuilder()
        // Left unset, the field keeps its protobuf default, so a null argument and an explicit
        // default value send the same request.
        if (createdAtOrAfter != null) requestBuilder.createdAtOrAfter = createdAtOrAfter
        if (deviceIds != null) requestBuilder.addAllDeviceIds(deviceIds)

        val cancelled = AtomicBoolean(false)
        val completedLatch = CountDownLatch(1)

        val observer = LastLockApiStreamDeviceSummariesObserverClosure(cancelled, onSummaries, this, completedLatch, onError, onCompleted)

        // Like streamAudits, this registers the observer and returns before any summary batch
        // arrives.
        stub.streamDeviceSummaries(requestBuilder.build(), observer)

        return DeviceStreamHandle(cancelled, completedLatch)
    }

    /**
     * Stream device update events from the server.
     * Returns a handle that can be used to cancel the stream.
     *
     * This stream notifies when devices are updated.
     *
     * @param updatedAtOrAfter Only stream updates at or after this position (optional)
     * @param onUpdate Callback for each device update event received
     * @param onError Callback for errors
     * @param onCompleted Callback when stream completes
     * @return Handle to cancel the stream
     */
    fun streamDeviceUpdates(
        updatedAtOrAfter: Long? = null,
        onUpdate: (DeviceUpdate) -> Unit,
        onError: (Throwable) -> Unit,
        onCompleted: () -> Unit
    ): DeviceStreamHandle {
        val stub = asyncStub ?: throw LastLockApiInvocationException("Not connected")

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}streamDeviceUpdates: updatedAtOrAfter=$updatedAtOrAfter")
        }

        val requestBuilder = StreamDeviceUpdatesRequest.newBuilder()
        if (updatedAtOrAfter != null) requestBuilder.updatedAtOrAfter = updatedAtOrAfter

        val cancelled = AtomicBoolean(false)
        val completedLatch = CountDownLatch(1)

        val observer = LastLockApiStreamDeviceUpdatesObserverClosure(cancelled, onUpdate, this, completedLatch, onError, onCompleted)

        // This stream takes no device filter; only the start position can narrow it.
        stub.streamDeviceUpdates(requestBuilder.build(), observer)

        return DeviceStreamHandle(cancelled, completedLatch)
    }
}
