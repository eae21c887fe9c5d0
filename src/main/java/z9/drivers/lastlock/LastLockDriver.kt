package z9.drivers.lastlock

import io.grpc.StatusRuntimeException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.validation.ConstraintViolationException
import lastlock.api.AuditOuterClass
import org.OrgOuterClass
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.feature.Feature
import z9.feature.FeatureMetadata
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.validation.HeadlessValidationMgr
import z9.xml.DoorRef

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(LastLockDriver::class.java, "z9.drivers.lastlock", "LastLockDriver")

/**
 * Stream reconnect, event poll and device state poll all use 300000 ms.
 */
const val STREAM_RECONNECT_INTERVAL = 5 * 60 * 1000 // 5 minutes
const val EVT_POLL_INTERVAL = 5 * 60 * 1000
const val DEV_STATE_POLL_INTERVAL = 5 * 60 * 1000
private const val USE_DEVICE_STREAMING = true
private const val AUDIT_STREAM_RECONNECT_BACKUP_SECS = 2
private const val CATCHUP_BACKUP_SECS = 60
private const val STREAM_RECONNECT_DELAY_SECS = 5L
/**
 * 15 * 60 * 1000 = 900000 ms; kept as Long so it can be compared with millisecond timestamps.
 */
private const val AUDIT_STREAM_STALE_TIMEOUT_MS = 15 * 60 * 1000L // 15 minutes
/**
 * Only deletion is enabled for local doors that have no remote counterpart.
 */
private const val DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = false
private const val DELETE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = true

/**
 * LastLock access control integration driver.
 *
 * Connects to the LastLock API server to:
 * - Sync doors (devices) from LastLock
 * - Poll audit events and convert to Z9 events
 * - Stream real-time device updates
 *
 * @param evtPollInterval Audit poll interval. Default: [EVT_POLL_INTERVAL].
 * @param devStatePollInterval Device state poll interval. Default: [DEV_STATE_POLL_INTERVAL].
 */
@NoObfuscate(reason = NoObfuscateReason.SPRING_BEAN)
@FeatureMetadata(
  feature = Feature.DEV_LAST_LOCK_CONTROLLER,
  canHaveInstances = false)
class LastLockDriver(
    evtPollInterval: Int = EVT_POLL_INTERVAL,
    devStatePollInterval: Int = DEV_STATE_POLL_INTERVAL
) : ApiSyncDriverBase<
        LastLockApi,
        LastLockApiCache,
        Domain2LastLock,
        UnusedApiSyncSelectiveDeleteIterator,
        LastLockPollEvtsIterator,
        LastLockControllerStateExtension,
        >(
    driverPlatform = DevPlatform.LAST_LOCK,
    driverName = "LastLock Driver",
    controllerDevMod = DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION,
    modelSyncTypes = arrayOf(SyncObjType.DEV),
    syncObjSubTypes = setOf(SyncObjSubType.DEV_DOOR),
    syncObjType2priority = mapOf(SyncObjType.DEV to 100),
    evtPlatform = DevPlatform.LAST_LOCK,
    evtPollInterval = evtPollInterval,
    devStatePollInterval = devStatePollInterval,
    log = logger,
) {
    /**
     * Handles door operations for LastLock doors.
     */
    private val doorDriver = LastLockDoorDriver(this)

    /**
     * The concurrency of the executor.
     *
     * @return Concurrency of the executor, 1 unless configured.
     */
    val numExecutorThreads: Int
        get() = daemonGlobals.daemonConfig.lastLockDriverConfig.numExecutorThreads ?: 1

    // Each lifecycle call goes to the base driver first and then to the door driver.
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)
        doorDriver.run(daemonGlobals, threadGroup)
    }

    override fun stop() {
        super.stop()
        doorDriver.stop()
    }

    override fun join(millis: Int) {
        super.join(millis)
        doorDriver.join(millis)
    }

    // Joins base and door driver threads; either list may be null and is then skipped.
    override fun getThreads(): MutableList<Thread>? {
        val ret = ArrayList<Thread>()
        super.getThreads()?.let { ret.addAll(it) }
        doorDriver.getThreads()?.let { ret.addAll(it) }
        return ret
    }

    override fun onDbChanges(changes: List<DbChange>) {
        super.onDbChanges(changes)
        doorDriver.onDbChanges(changes)
    }

    override fun healthCheck() {
        super.healthCheck()
        doorDriver.healthCheck()
    }

    override fun abort() {
        super.abort()
        doorDriver.abort()
    }

    // =========================================================================
    // ApiSyncDriverBase Abstract Method Implementations
    // =========================================================================

    /**
     * Clean up streams and resources when a controller state is removed from the driver.
     *
     * Cancels the audit polling stream and the device summaries/updates streams to
     * free gRPC channel resources.
     *
     * @param controllerState The controller state being removed.
     */
    override fun onControllerStateRemoved(controllerState: ControllerState<LastLockControllerStateExtension>) {
        // Nothing was ever started when no extension exists, so there are no streams to cancel.
        val ext = controllerState.ext ?: return
        logger.info("${controllerState.logPrefix}onControllerStateRemoved: cancelling streams")

        // Cancel the audit polling stream
        ext.auditStreamHandle?.cancel()
        ext.auditStreamHandle = null

        // Cancel the device streams
        ext.deviceSummariesStreamHandle?.cancel()
        ext.deviceSummariesStreamHandle = null
        ext.deviceUpdatesStreamHandle?.cancel()
        ext.deviceUpdatesStreamHandle = null
    }

    /**
     * Connect to the LastLock API server.
     *
     * Extracts connection details from the controller state and establishes
     * a gRPC connection using the LastLockApi wrapper.
     *
     * @param controllerState The controller state containing connection info.
     */
    override fun doConnect(controllerState: ControllerState<LastLockControllerStateExtension>) {
        // Ensure extension exists
        if (controllerState.ext == null) {
            controllerState.ext = LastLockControllerStateExtension()
        }

        // Extract connection details with fallback to environment variables for host/port
        // Convention: controllerAddress contains the hostname (or "hostname:port" for explicit port override).
        // If controllerPort is set separately, it takes precedence over any port from controllerAddress.
        val host: String
        val port: Int
        val plaintext: Boolean  // true = unencrypted, false = TLS

        val address = controllerState.controllerAddress
        if (address.isNullOrBlank()) {
            // Fall back to environment variables
            host = System.getenv("LAST_LOCK_HOST") ?: "localhost"
            port = controllerState.controllerPort
                ?: System.getenv("LAST_LOCK_PORT")?.toIntOrNull()
                ?: 443  // Default TLS port
            // Check for plaintext/unencrypted setting
            plaintext = System.getenv("LAST_LOCK_PLAINTEXT")?.equals("true", ignoreCase = true) ?: false
        } else {
            // Parse address, checking for embedded port (host:port format)
            val parts = address.split(":")
            host = parts[0]
            // Use explicitly configured port if set, otherwise parse from address, otherwise default to 443
            port = controllerState.controllerPort
                ?: (if (parts.size > 1) parts[1].toIntOrNull() else null)
                ?: 443
            // Use the unencrypted/plaintext setting from controller config
            plaintext = controllerState.controllerDisableEncryption
        }

        // API key is stored in controllerPassword
        val apiKey = controllerState.controllerPassword

        // A missing key is reported as an authentication failure before any connection attempt.
        if (apiKey.isNullOrBlank()) {
            throw CommOfflineReasonException(
                CommOfflineReason.AUTHENTICATION,
                "No API key configured (controller password is empty)"
            )
        }

        logger.info("${controllerState.logPrefix}Connecting to Last Lock at $host:$port (plaintext=$plaintext, hasApiKey=${apiKey != null})")

        val api = LastLockApi(host, port, plaintext, apiKey, controllerState.logPrefix)

        try {
            api.connect()

            // Verify credentials by fetching device summaries
            val deviceSummaries = api.listDeviceSummaries()
            logger.info("${controllerState.logPrefix}Connected to Last Lock API, found ${deviceSummaries.size} devices")

            controllerState.api = api

            // Initialize cache, domain converter, and poll iterator
            controllerState.cache = LastLockApiCache(controllerState.logPrefix)
            controllerState.domain2api = Domain2LastLock(controllerState.logPrefix)
            controllerState.pollEvtsIterator = LastLockPollEvtsIterator()

        } catch (e: LastLockApiInvocationException) {
            val commOfflineReason = lastLockCommOfflineReason(e)
            logger.warn("${controllerState.logPrefix}Failed to connect to Last Lock API ($commOfflineReason): $e")
            api.disconnect()
            throw CommOfflineReasonException(commOfflineReason, e)
        } catch (e: Exception) {
            val commOfflineReason = lastLockCommOfflineReason(e)
            logger.warn("${controllerState.logPrefix}Failed to connect to Last Lock API ($commOfflineReason): $e")
            api.disconnect()
            throw CommOfflineReasonException(commOfflineReason, e)
        }
    }

    /**
     * Mark the controller as online after successful connection.
     */
    override fun reportOnline(controllerState: ControllerState<LastLockControllerStateExtension>) {
        dbFacade.changeDevAspectState(
            owningTxId = controllerState.logPrefix,
            controller = controllerState.controllerUnid,
            deltas = arrayOf(
                CommStateDelta(
                    CommState.ONLINE,
                    EvtBuilder(EvtCode.CONTROLLER_ONLINE)
                ),
                CommEncryptionStateDelta(
                    if (controllerState.controllerDisableEncryption)
                        CommEncryptionState.UNENCRYPTED
                    else
                        CommEncryptionState.ENCRYPTED
                )
            ),
        )
    }

    /**
     * Mark the controller as offline when connection is lost.
     */
    override fun reportOffline(
        controllerState: ControllerState<LastLockControllerStateExtension>,
        commOfflineReason: CommOfflineReason?
    ) {
        dbFacade.changeDevAspectState(
            owningTxId = controllerState.logPrefix,
            controller = controllerState.controllerUnid,
            deltas = arrayOf(
                CommStateDelta(
                    CommState.OFFLINE,
                    EvtBuilder(EvtCode.CONTROLLER_OFFLINE)
                ),
                CommOfflineReasonDelta(
                    commOfflineReason
                )
            ),
        )
    }

    /**
     * Load cache with data from the LastLock API.
     */
    override fun doLoadCache(controllerState: ControllerState<LastLockControllerStateExtension>) {
        val api = controllerState.api ?: throw IllegalStateException("API not initialized")
        val cache = controllerState.cache ?: throw IllegalStateException("Cache not initialized")

        logger.info("${controllerState.logPrefix}Loading cache from Last Lock API")

        try {
            // Load devices
            val devices = api.listDeviceSummaries()
            cache.loadDevices(devices)

            // Update lastDeviceCreatedAt for stream backup calculation
            val ext = controllerState.ext
            if (ext != null) {
                // Devices without a creation time are ignored; if none have one the value becomes
                // null and the summaries stream starts with no lower bound.
                val maxCreatedAt = devices
                    .filter { it.hasTimeCreated() }
                    .map { it.timeCreated }
                    .maxOrNull()
                ext.lastDeviceCreatedAt = maxCreatedAt
            }

            logger.info("${controllerState.logPrefix}Loaded ${devices.size} devices into cache")

        } catch (e: LastLockApiInvocationException) {
            logger.error("${controllerState.logPrefix}Failed to load cache: $e")
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, e)
        }
    }

    /**
     * Poll device state - ensures device streams are running.
     *
     * Both device streams provide real-time device status updates. If either stream
     * has exited (completed or errored), it is restarted here.
     */
    override fun pollDevState(controllerState: ControllerState<LastLockControllerStateExtension>) {
        ensureDeviceStreams(controllerState)
    }

    // =========================================================================
    // Polling and Streaming
    // =========================================================================

    /**
     * Poll for new events.
     *
     * This method can be called multiple times per batch. When no audit stream is
     * active, it first seeds a catchup from the most recently synced event and runs
     * the catchup in batches, then starts the audit stream. A stream without activity
     * for 15 minutes is cancelled so that it gets restarted.
     */
    override fun pollEvts(controllerState: ControllerState<LastLockControllerStateExtension>) {
        val ext = controllerState.ext ?: return
        val api = controllerState.api ?: return
        val domain2api = controllerState.domain2api ?: return
        val pollIterator = controllerState.pollEvtsIterator ?: return

        // Catchup phase: if active, issue one one-shot poll per batch
        if (pollIterator.catchupActive) {
            try {
                val serverTimeAfter = pollIterator.catchupServerTimeAfter
                val audits = if (serverTimeAfter != null) {
                    api.listAudits(serverTimeAfter)
                } else {
                    api.listAudits()
                }
                if (audits.isNotEmpty()) {
                    logger.info("${controllerState.logPrefix}pollEvts: catchup batch: ${audits.size} audits (serverTimeAfter=$serverTimeAfter)")

                    // Track max serverTime for next batch
                    val batchMaxServerTime = audits.maxOf { it.whenServer }
                    pollIterator.catchupServerTimeAfter = batchMaxServerTime

                    // Update persistent state so stream can backup on failure
                    ext.lastAuditServerTime = batchMaxServerTime

                    // Process all audits in this batch
                    val session = dbFacade.openSession()
                    // All audits in a batch share one session and commit once; processAudit
                    // catches its own errors, so one bad audit does not roll back the rest.
                    try {
                        for (audit in audits) {
                            processAudit(controllerState, domain2api, audit, session)
                        }
                        DbFacade.flushAndCommitIfTransactionActive(session)
                    } finally {
                        dbFacade.closeSession(session)
                    }

                    // More batches may follow unless nothing newer than the queried serverTime came back
                    if (serverTimeAfter == null || batchMaxServerTime > serverTimeAfter) {
                        return
                    }
                    logger.info("${controllerState.logPrefix}pollEvts: catchup complete (no audits after serverTimeAfter=$serverTimeAfter)")
                    pollIterator.catchupActive = false
                } else {
                    // No more events - catchup done
                    logger.info("${controllerState.logPrefix}pollEvts: catchup complete")
                    pollIterator.catchupActive = false
                }
            } catch (e: LastLockApiInvocationException) {
                logger.warn("${controllerState.logPrefix}pollEvts: catchup failed: $e")
                // On failure, mark catchup done and fall through to stream
                pollIterator.catchupActive = false
            }
        }

        // Check if we already have an active stream handle (normal operation)
        val handle = ext.auditStreamHandle
        if (handle != null && !handle.isCompleted()) {
            // Stream appears active - check for staleness
            val now = System.currentTimeMillis()
            val timeSinceActivity = now - ext.lastAuditStreamActivity
            // A handle that still reports not completed but has seen no audits for 15 minutes is
            // cancelled and cleared, so the next poll starts a new stream.
            if (timeSinceActivity > AUDIT_STREAM_STALE_TIMEOUT_MS) {
                logger.warn("${controllerState.logPrefix}pollEvts: audit stream appears stale (no activity for ${timeSinceActivity / 1000}s), force-restarting")
                ext.auditStreamHandle?.cancel()
                ext.auditStreamHandle = null
                // Clearing this makes the next poll re-seed catchup from the database before
                // restarting the stream.
                pollIterator.catchupServerTimeAfter = null
            } else if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}pollEvts: audit stream active (last activity ${timeSinceActivity / 1000}s ago)")
            }
        } else {
            // No active stream - need to start one.
            // On first poll (serverTimeAfter == null), seed from the most recent synced
            // event so we resume where we left off.
            if (pollIterator.catchupServerTimeAfter == null) {
                val session = dbFacade.openSession()
                try {
                    val dbLatestHwTime = findMostRecentLastLockEvtHwTime(
                        session,
                        controllerState.controllerUnid
                    )
                    // Seeding only happens when catchupServerTimeAfter is null, which is the case
                    // on the first poll and after a stale or started stream cleared it, so a
                    // restart resumes from the database rather than from memory.
                    if (dbLatestHwTime != null) {
                        // Subtract 60s so we re-fetch any events logged around the most recent one
                        val seedServerTimeAfter = Math.max(0, dbLatestHwTime - CATCHUP_BACKUP_SECS)
                        logger.info("${controllerState.logPrefix}pollEvts: seeding catchup from hwTime=$dbLatestHwTime - ${CATCHUP_BACKUP_SECS}s = $seedServerTimeAfter")
                        pollIterator.catchupServerTimeAfter = seedServerTimeAfter
                        pollIterator.catchupActive = true
                        // Return immediately - catchup will run on the next poll call
                        return
                    } else if (logger.isDebugEnabled()) {
                        logger.debug("${controllerState.logPrefix}pollEvts: no prior events in DB, skipping catchup")
                    }
                } finally {
                    dbFacade.closeSession(session)
                }
            }

            logger.info("${controllerState.logPrefix}pollEvts: starting audit stream")
            startAuditStream(controllerState)

            // Clear catchup state since streams will now handle new events
            pollIterator.catchupServerTimeAfter = null
        }
    }

    /**
     * Process a single audit and save any resulting events.
     */
    private fun processAudit(
        controllerState: ControllerState<LastLockControllerStateExtension>,
        domain2api: Domain2LastLock,
        audit: AuditOuterClass.ReceivedAudit,
        session: Session
    ) {
        // Find the door for this audit
        val deviceId = audit.deviceId
        val auditId = audit.auditId

        // Find local Door with matching externalId (Last Lock deviceId)
        // Must be in same account as controller
        val localDoor = DbFacade.findByExternalIdAndAccount(
            session,
            Door::class.java,
            deviceId.toString(),
            controllerState.accountUnid
        ) as Door?

        if (localDoor == null) {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}processAudit: no Door found for deviceId=$deviceId, skipping audit $auditId")
            }
            return
        }

        // Check if event with this externalId already exists
        if (auditId != null && findEvtByExternalId(session, controllerState.controllerUnid, auditId) != null) {
            if (logger.isTraceEnabled) {
                logger.trace("${controllerState.logPrefix}processAudit: event with externalId=$auditId already exists, skipping")
            }
            return
        }

        // Convert audit to events using Domain2LastLock
        try {
            val evtBuilders = domain2api.toEvtBuilders(audit, localDoor, session)

            for (evtBuilder in evtBuilders) {
                // Double-check for duplicates
                val externalId = evtBuilder.evt.externalId
                // Each built event is checked on its own because one audit can yield several
                // events whose externalId may differ from the audit id.
                if (externalId != null) {
                    if (findEvtByExternalId(session, controllerState.controllerUnid, externalId) != null) {
                        if (logger.isTraceEnabled) {
                            logger.trace("${controllerState.logPrefix}processAudit: event with externalId=$externalId already exists, skipping")
                        }
                        continue
                    }
                }

                // Save the event
                dbFacade.saveEvt(controllerState.logPrefix, session, evtBuilder)
            }

        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}processAudit: failed to process audit $auditId: $e", e)
        }
    }

    // =========================================================================
    // Command Execution
    // =========================================================================

    /**
     * Execute a sync task element. Only logged at controller level.
     */
    override fun executeSyncTaskElement(
        controllerState: ControllerState<LastLockControllerStateExtension>,
        taskElement: ApiSyncTaskElement
    ) {
        taskElement.let {
            when (it.syncObjType) {
                SyncObjType.DEV -> {
                    logger.debug("${controllerState.logPrefix}executeSyncTaskElement: DEV ${it.objUnid}")
                }
                else -> {
                    logger.trace("${controllerState.logPrefix}executeSyncTaskElement: ${it.syncObjType} - not handled at controller level")
                }
            }
        }
    }

    // =========================================================================
    // Model Sync Methods
    // =========================================================================

    /**
     * Configure sync after connection.
     */
    override fun doConnectSync(controllerState: ControllerState<LastLockControllerStateExtension>) {
        logger.debug("${controllerState.logPrefix}doConnectSync")

        // Import remote devices into local Z9 database
        importRemoteDevices(controllerState)

        // Start device streams for real-time updates
        startDeviceStreams(controllerState)

        logger.debug("${controllerState.logPrefix}doConnectSync complete.")
    }

    // =========================================================================
    // Streaming
    // =========================================================================

    /**
     * Start the audit polling stream for real-time audit events.
     */
    private fun startAuditStream(controllerState: ControllerState<LastLockControllerStateExtension>) {
        val api = controllerState.api ?: return
        val ext = controllerState.ext ?: return
        val domain2api = controllerState.domain2api ?: return

        // Cancel existing stream
        ext.auditStreamHandle?.cancel()

        // Calculate serverTimeAfter with a 2s backup
        val serverTimeAfter: Int? = ext.lastAuditServerTime?.let { Math.max(0, it - AUDIT_STREAM_RECONNECT_BACKUP_SECS) }

        logger.info("${controllerState.logPrefix}startAuditStream: starting stream with serverTimeAfter=$serverTimeAfter (backup=${AUDIT_STREAM_RECONNECT_BACKUP_SECS}s)")

        // Reset activity timestamp
        ext.lastAuditStreamActivity = System.currentTimeMillis()

        ext.auditStreamHandle = api.streamAudits(
            serverTimeAfter,
            null,
            onAudit = { audit ->
                // Update activity timestamp for health check
                ext.lastAuditStreamActivity = System.currentTimeMillis()

                // Process audit in a database session
                try {
                    processStreamedAudit(controllerState, domain2api, audit, ext)
                } catch (e: Exception) {
                    logger.error("${controllerState.logPrefix}startAuditStream: error processing audit: $e", e)
                }
            },
            onError = { error ->
                logger.warn("${controllerState.logPrefix}startAuditStream: stream error: ${Logging.deEscalate(error.message)}")
                ext.auditStreamHandle = null

                // Schedule reconnect
                executor.schedule(
                    controllerState.controllerUnid,
                    controllerState.logPrefix,
                    PollEvtsTask(this@LastLockDriver, controllerState.controllerUnid),
                    STREAM_RECONNECT_DELAY_SECS,
                    TimeUnit.SECONDS
                )
            },
            onCompleted = {
                logger.info("${controllerState.logPrefix}startAuditStream: stream completed (will reconnect)")
                ext.auditStreamHandle = null

                // Schedule reconnect
                executor.schedule(
                    controllerState.controllerUnid,
                    controllerState.logPrefix,
                    PollEvtsTask(this@LastLockDriver, controllerState.controllerUnid),
                    STREAM_RECONNECT_DELAY_SECS,
                    TimeUnit.SECONDS
                )
            }
        )
    }

    /**
     * Ensure both device streams are running, starting any that have exited or are not yet active.
     */
    private fun ensureDeviceStreams(controllerState: ControllerState<LastLockControllerStateExtension>) {
        val ext = controllerState.ext ?: return

        // A null handle compares as not equal to false, so a stream that was never started or was
        // cleared on error or completion is started as well as one that has completed.
        if (ext.deviceSummariesStreamHandle?.isCompleted() != false) {
            startDeviceSummariesStream(controllerState)
        }
        if (ext.deviceUpdatesStreamHandle?.isCompleted() != false) {
            startDeviceUpdatesStream(controllerState)
        }
    }

    /**
     * Start both device streams for real-time device updates.
     */
    private fun startDeviceStreams(controllerState: ControllerState<LastLockControllerStateExtension>) {
        startDeviceSummariesStream(controllerState)
        startDeviceUpdatesStream(controllerState)
    }

    /**
     * Start the device summaries stream.
     */
    private fun startDeviceSummariesStream(controllerState: ControllerState<LastLockControllerStateExtension>) {
        val api = controllerState.api ?: return
        val ext = controllerState.ext ?: return

        ext.deviceSummariesStreamHandle?.cancel()

        // Calculate createdAtOrAfter with a backup of 2
        val createdAtOrAfter: Long? = ext.lastDeviceCreatedAt?.let { Math.max(0L, it - 2) }

        logger.info("${controllerState.logPrefix}startDeviceSummariesStream: starting stream with createdAtOrAfter=$createdAtOrAfter (backup=2s)")

        ext.deviceSummariesStreamHandle = api.streamDeviceSummaries(
            createdAtOrAfter,
            null,
            onSummaries = { summaries ->
                try {
                    processDeviceSummaries(controllerState, summaries)
                } catch (e: Exception) {
                    logger.error("${controllerState.logPrefix}startDeviceSummariesStream: error processing device summaries: $e", e)
                }
            },
            onError = { error ->
                logger.warn("${controllerState.logPrefix}startDeviceSummariesStream: stream error: ${Logging.deEscalate(error.message)}")
                ext.deviceSummariesStreamHandle = null

                // Schedule reconnect
                executor.schedule(
                    controllerState.controllerUnid,
                    controllerState.logPrefix,
                    PollDevStateTask(this@LastLockDriver, controllerState.controllerUnid),
                    STREAM_RECONNECT_DELAY_SECS,
                    TimeUnit.SECONDS
                )
            },
            onCompleted = {
                logger.info("${controllerState.logPrefix}startDeviceSummariesStream: stream completed (will reconnect)")
                ext.deviceSummariesStreamHandle = null

                // Schedule reconnect
                executor.schedule(
                    controllerState.controllerUnid,
                    controllerState.logPrefix,
                    PollDevStateTask(this@LastLockDriver, controllerState.controllerUnid),
                    STREAM_RECONNECT_DELAY_SECS,
                    TimeUnit.SECONDS
                )
            }
        )
    }

    /**
     * Start the device updates stream.
     */
    private fun startDeviceUpdatesStream(controllerState: ControllerState<LastLockControllerStateExtension>) {
        val api = controllerState.api ?: return
        val ext = controllerState.ext ?: return

        ext.deviceUpdatesStreamHandle?.cancel()

        // Calculate updatedAtOrAfter with a backup of 2
        val updatedAtOrAfter: Long? = ext.lastDeviceUpdatedAt?.let { Math.max(0L, it - 2) }

        logger.info("${controllerState.logPrefix}startDeviceUpdatesStream: starting stream with updatedAtOrAfter=$updatedAtOrAfter (backup=2s)")

        ext.deviceUpdatesStreamHandle = api.streamDeviceUpdates(
            updatedAtOrAfter = updatedAtOrAfter,
            onUpdate = { update ->
                try {
                    processDeviceUpdate(controllerState, update)
                } catch (e: Exception) {
                    logger.error("${controllerState.logPrefix}startDeviceUpdatesStream: error processing device update: $e", e)
                }
            },
            onError = { error ->
                logger.warn("${controllerState.logPrefix}startDeviceUpdatesStream: stream error: ${Logging.deEscalate(error.message)}")
                ext.deviceUpdatesStreamHandle = null

                // Schedule reconnect
                executor.schedule(
                    controllerState.controllerUnid,
                    controllerState.logPrefix,
                    PollDevStateTask(this@LastLockDriver, controllerState.controllerUnid),
                    STREAM_RECONNECT_DELAY_SECS,
                    TimeUnit.SECONDS
                )
            },
            onCompleted = {
                logger.info("${controllerState.logPrefix}startDeviceUpdatesStream: stream completed (will reconnect)")
                ext.deviceUpdatesStreamHandle = null

                // Schedule reconnect
                executor.schedule(
                    controllerState.controllerUnid,
                    controllerState.logPrefix,
                    PollDevStateTask(this@LastLockDriver, controllerState.controllerUnid),
                    STREAM_RECONNECT_DELAY_SECS,
                    TimeUnit.SECONDS
                )
            }
        )
    }

    /**
     * Process streamed device summaries (full device snapshot).
     */
    private fun processDeviceSummaries(
        controllerState: ControllerState<LastLockControllerStateExtension>,
        summaries: OrgOuterClass.DeviceSummaries
    ) {
        val cache = controllerState.cache ?: return
        val ext = controllerState.ext ?: return

        var needImport = false
        var maxCreatedAt: Long? = null

        for (summary in summaries.deviceSummariesList) {
            val deviceId = summary.deviceId

            // Check if this is a new device
            val existed = cache.getDevice(deviceId) != null

            // Update cache
            cache.putDevice(summary)

            // Track max timeCreated for backup
            if (summary.hasTimeCreated()) {
                val createdAt = summary.timeCreated.toLong()
                if (maxCreatedAt == null || createdAt > maxCreatedAt) {
                    maxCreatedAt = createdAt
                }
            }

            // If new device discovered, import it
            if (!existed) {
                needImport = true
            }
        }

        // Update lastDeviceCreatedAt
        if (maxCreatedAt != null) {
            ext.lastDeviceCreatedAt = maxCreatedAt
        }

        // Import new devices
        if (needImport) {
            importRemoteDevices(controllerState)
        }
    }

    /**
     * Process a streamed device update (incremental change event).
     */
    private fun processDeviceUpdate(
        controllerState: ControllerState<LastLockControllerStateExtension>,
        update: OrgOuterClass.DeviceUpdate
    ) {
        val cache = controllerState.cache ?: return
        val ext = controllerState.ext ?: return

        var needImport = false

        if (update.hasSummary()) {
            // Device added or updated
            val summary = update.summary
            val existed = cache.getDevice(summary.deviceId) != null
            cache.putDevice(summary)

            // If new device discovered, import it
            if (!existed) {
                needImport = true
            }
        } else if (update.hasDeviceId()) {
            // Device removed
            cache.removeDevice(update.deviceId)
            // A removal always triggers an import so the local door whose externalId is no longer
            // in the cache gets deleted.
            needImport = true  // Re-import to remove orphaned local doors
        }

        // Update lastDeviceUpdatedAt
        if (update.hasTimestamp()) {
            val timestamp = update.timestamp
            val lastUpdateAt = ext.lastDeviceUpdatedAt
            // Only move the timestamp forward so an out-of-order update cannot make a restarted
            // stream start earlier than needed.
            if (lastUpdateAt == null || timestamp > lastUpdateAt) {
                ext.lastDeviceUpdatedAt = timestamp
            }
        }

        // Import new devices
        if (needImport) {
            importRemoteDevices(controllerState)
        }
    }

    /**
     * Process a streamed audit and create any resulting events.
     */
    private fun processStreamedAudit(
        controllerState: ControllerState<LastLockControllerStateExtension>,
        domain2api: Domain2LastLock,
        audit: AuditOuterClass.ReceivedAudit,
        ext: LastLockControllerStateExtension
    ) {
        // Update lastServerTime for backup calculation (serverTime is Int in seconds)
        val serverTime = audit.whenServer
        val lastServerTime = ext.lastAuditServerTime
        // Kept as a maximum so audits arriving out of order never move the stream restart point
        // backwards.
        if (lastServerTime == null || serverTime > lastServerTime) {
            ext.lastAuditServerTime = serverTime
        }

        // Process in database session
        val session = dbFacade.openSession()
        try {
            processAudit(controllerState, domain2api, audit, session)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // =========================================================================
    // Device Discovery and Import
    // =========================================================================

    /**
     * Import remote devices from LastLock into the local Z9 database.
     *
     * This discovers devices from LastLock and creates local Door objects.
     *
     * Only devices in the same accounts as the controllers are imported.
     */
    private fun importRemoteDevices(controllerState: ControllerState<LastLockControllerStateExtension>) {
        if(controllerState.removed) {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}importRemoteDevices: controller removed, skipping")
            }
            return
        }
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}importRemoteDevices")
        }
        // Marks validation as headless since doors are created here without a user.
        HeadlessValidationMgr.setHeadless(true)

        /////////////////////////////////////////////////////////////////////////
        // Don't need to make sure controller is in the database until we are
        // ready to create doors.
        /////////////////////////////////////////////////////////////////////////

        val cache = controllerState.cache!!
        val remoteDevices = cache.getDevices()

        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}importRemoteDevices: ${remoteDevices.size} devices in cache")
        }

        // Create local doors for discovered remote devices that don't match any existing local doors
        // Check EVERY remote device to see if it already exists locally (via externalId match)
        val devicesToCreate = ArrayList<OrgOuterClass.DeviceSummary>()

        // Each lookup gets its own session so a failed read or update for one device cannot leave
        // stale objects that break the others.
        for (device in remoteDevices) {
            val deviceIdStr = device.deviceId.toString()

            // Check if local door already exists with this externalId in our account
            // Use isolated session for read-only operations to avoid dirty ObjCache issues
            val session = dbFacade.openSession()
            var loggable: Any? = null
            try {
                val localDoor = DbFacade.findByExternalIdAndAccount(
                    session,
                    Door::class.java,
                    deviceIdStr,
                    controllerState.accountUnid
                ) as Door?

                if (localDoor == null) {
                    // No local door with this externalId - queue for creation
                    devicesToCreate.add(device)
                } else {
                    // Local door found - log details and check for discrepancies
                    loggable = localDoor
                    if (logger.isTraceEnabled) {
                        logger.trace("${controllerState.logPrefix}importRemoteDevices: local ${DoorRef(localDoor)} found for deviceId=$deviceIdStr, will not create locally")
                    }
                    var localDoorUpdated = false
                    // Verify devMod matches
                    if (localDoor.devMod != DevMod.DOOR_LAST_LOCK) {
                        logger.info("${controllerState.logPrefix}importRemoteDevices: local ${DoorRef(localDoor)} with deviceId=$deviceIdStr does not have devMod=DOOR_LAST_LOCK: ${localDoor.devMod}, updating")
                        localDoor.devMod = DevMod.DOOR_LAST_LOCK
                        localDoorUpdated = true
                    }

                    // Check name discrepancy
                    if (device.hasDesc() && localDoor.name != device.desc) {
                        logger.info("${controllerState.logPrefix}importRemoteDevices: local ${DoorRef(localDoor)} with deviceId=$deviceIdStr name mismatch: local='${localDoor.name}', remote='${device.desc}'")
                    }

                    if (localDoorUpdated) {
                        logger.info("${controllerState.logPrefix}importRemoteDevices: updating local ${DoorRef(localDoor)} with deviceId=$deviceIdStr")
                        DbFacade.beginTransactionIfNotActive(session)
                        session.update(localDoor)
                    }

                    DbFacade.flushAndCommitIfTransactionActive(session)
                }
            } catch (e: Exception) {
                // Inner try-catch so one door error doesn't abort the entire sync run
                logger.warn("${controllerState.logPrefix}importRemoteDevices: ${Logging.toRefString(loggable)}: $e")
                logConstraintViolations(controllerState, e)
            } finally {
                dbFacade.closeSession(session)
            }
        }

        // Process devices to create in separate sessions so one duplicate key doesn't taint others
        // in the ObjCache and cause the entire sync run to fail.
        for (device in devicesToCreate) {
            val session = dbFacade.openSession()
            var loggable: Any? = null
            try {
                val deviceIdStr = device.deviceId.toString()
                logger.info("${controllerState.logPrefix}importRemoteDevices: building new Door object for deviceId=$deviceIdStr, desc=${device.desc}")
                val now = Date()

                // Re-load controller in this session
                val controllerReloaded = session.get(
                    Controller::class.java,
                    controllerState.controllerUnid
                )

                if (controllerReloaded == null) {
                    logger.warn("${controllerState.logPrefix}importRemoteDevices: Controller not in database, cannot create doors")
                    // Without the controller row no door can be parented, so import stops for all
                    // remaining devices, and the removal pass is skipped too.
                    return
                }

                // Build new Door
                val local = Door()
                local.created = now
                local.lastModified = now
                local.devPlatform = DevPlatform.LAST_LOCK
                // An empty string is set because the address column must hold a value; only the
                // external id identifies a LastLock door, so no controller address is copied here.
                local.address = ""  // EXTREMELY IMPORTANT!!
                local.enabled = true
                local.name = if (device.hasDesc() && device.desc.isNotBlank()) device.desc else "Last Lock $deviceIdStr"
                local.externalId = deviceIdStr
                local.devMod = DevMod.DOOR_LAST_LOCK
                local.physicalParent = controllerReloaded
                local.node = controllerReloaded.node
                local.account = controllerReloaded.account
                local.site = null

                // Configure door
                val doorConfig = local.doorConfig
                doorConfig.defaultDoorMode = CommonDoorModes.CARD_ONLY()
                doorConfig.ignoreParentEmergencyStaticStateLocked = true
                doorConfig.ignoreParentEmergencyStaticStateUnlocked = true
                doorConfig.devActionsDisabled = true

                loggable = local

                DbFacade.beginTransactionIfNotActive(session)

                // Check for cross-account conflict: another Door with same externalId in a different account
                val dupDoor = DbFacade.findByExternalId(session, Door::class.java, deviceIdStr) as Door?
                if (dupDoor != null) {
                    logger.warn("${controllerState.logPrefix}importRemoteDevices: Door ${DoorRef(dupDoor)} " +
                        "with externalId=$deviceIdStr belongs to different account ${Logging.toRefString(dupDoor.account)}, " +
                        "deleting and re-creating in this account")
                    logger.warn("[Account ${Logging.toRefString(dupDoor.account)}] importRemoteDevices: Door ${DoorRef(dupDoor)} " +
                        "with externalId=$deviceIdStr deleted by ${controllerState.logPrefix}due to cross-account conflict")
                    session.delete(dupDoor)
                    session.flush()
                }

                session.save(local)
                logger.info("${controllerState.logPrefix}importRemoteDevices: saved: ${DoorRef(local)}")

                DbFacade.flushAndCommitIfTransactionActive(session)
            } catch (e: Exception) {
                logger.warn("${controllerState.logPrefix}importRemoteDevices: ${Logging.toRefString(loggable)}: $e")
                logConstraintViolations(controllerState, e)
            } finally {
                dbFacade.closeSession(session)
            }
        }

        // Remove any local doors for devices that no longer exist in LastLock
        val session = dbFacade.openSession()
        var loggable: Any? = null
        try {
            // Load Controller from database into the isolated session
            val controllerReloaded = session.get(
                Controller::class.java,
                controllerState.controllerUnid
            )

            if (controllerReloaded == null) {
                logger.warn("${controllerState.logPrefix}Controller not in database")
                return
            }

            loggable = controllerReloaded
            val localDoors = LinkedHashSet<Door>()

            for (dev in controllerReloaded.physicalChildren) {
                if (dev.devType == DevType.DOOR) {
                    localDoors.add(ObjectModel.proxySafeCast(dev, Door::class.java))
                }
            }

            // Doors under this controller whose externalId is not among the cached device ids are
            // deleted; doors without an externalId are always kept.
            val remoteDeviceIds = cache.getDeviceIds().map { it.toString() }.toSet()

            val iterator = localDoors.iterator()
            while (iterator.hasNext()) {
                val door = iterator.next()
                val externalId = door.externalId
                if (externalId != null && !remoteDeviceIds.contains(externalId)) {
                    logger.info("${controllerState.logPrefix}importRemoteDevices: deleting local ${DoorRef(door)} because not found in remote with externalId=$externalId")
                    DbFacade.beginTransactionIfNotActive(session)
                    session.delete(door)
                }
            }

            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: Exception) {
            logger.warn("${controllerState.logPrefix}importRemoteDevices: ${Logging.toRefString(loggable)}: $e")
            logConstraintViolations(controllerState, e)
        } finally {
            dbFacade.closeSession(session)
        }
    }


    // =========================================================================
    // Door Driver Interface
    // =========================================================================

    /**
     * Perform door resync for a single door.
     */
    override fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        // Only doors of this driver with an externalId can be resynced, since the externalId is
        // the LastLock device id.
        require(doorServicedByThisDriver(door))
        if (NullSafe.isNullOrBlank(door.externalId)) {
            throw Exception("No externalId")
        }
        doorDriver.doDoorResync_singleDev(sessionHolder, door)
    }

    // =========================================================================
    // Helper Methods
    // =========================================================================

    /**
     * Find an event by its external ID (LastLock audit ID).
     */
    private fun findEvtByExternalId(session: Session, controllerUnid: Int, externalId: String): Evt? {
        val results = session.createQuery(
            "from Evt as o where o.externalId = ?0 and o.evtControllerRef.unid = ?1"
        )
            .setString(0, externalId)
            .setInteger(1, controllerUnid)
            .setMaxResults(1)
            .list()

        return if (results.isEmpty()) null else results[0] as Evt
    }

    /**
     * Find the most recent hwTime for any LastLock event (one with an externalId).
     *
     * Returns the epoch-second timestamp suitable for use as `serverTimeAfter` in
     * a `listAudits()` call.
     * Returns null if no qualifying events exist (first-run case).
     */
    private fun findMostRecentLastLockEvtHwTime(session: Session, controllerUnid: Int): Int? {
        val results = session.createQuery(
            "select e.hwTime from Evt as e where e.externalId is not null and e.evtControllerRef.unid = ?0 order by e.hwTime desc"
        )
            .setInteger(0, controllerUnid)
            .setMaxResults(1)
            .list()
        if (results.isEmpty()) return null
        val hwTime = results[0] as Date
        // hwTime is a Date; dividing its milliseconds by 1000 gives the epoch seconds used for
        // serverTimeAfter, for example 1700000000123 ms becomes 1700000000.
        return (hwTime.time / 1000).toInt()
    }

    private fun logConstraintViolations(controllerState: ControllerState<LastLockControllerStateExtension>, e: Exception) {
        val cve = findCause(e, ConstraintViolationException::class.java) ?: return
        for (v in cve.constraintViolations) {
            logger.warn("${controllerState.logPrefix}importRemoteDevices:   ${v.rootBeanClass?.simpleName}: ${v.propertyPath}: message=${v.message} messageTemplate=${v.messageTemplate}")
        }
    }

    // Any message naming a bad key or an auth failure maps to AUTHENTICATION; everything else,
    // including unknown errors, maps to NETWORK. The gRPC status description is checked anywhere
    // in the cause chain, while the plain messages are checked only on the exception and its
    // direct cause.
    private fun lastLockCommOfflineReason(e: Throwable): CommOfflineReason {
        val message = e.message?.lowercase(Locale.ROOT).orEmpty()
        val causeMessage = e.cause?.message?.lowercase(Locale.ROOT).orEmpty()
        val statusException = findCause(e, StatusRuntimeException::class.java)
        if (statusException != null) {
            val statusMessage = statusException.status.description?.lowercase(Locale.ROOT).orEmpty()
            if (statusMessage.contains("bad key") ||
                statusMessage.contains("secure key") ||
                statusMessage.contains("unauthorized") ||
                statusMessage.contains("unauthenticated") ||
                statusMessage.contains("permission denied")) {
                return CommOfflineReason.AUTHENTICATION
            }
        }
        if (message.contains("bad key") ||
            causeMessage.contains("bad key") ||
            message.contains("unauthorized") ||
            causeMessage.contains("unauthorized") ||
            message.contains("unauthenticated") ||
            causeMessage.contains("unauthenticated")) {
            return CommOfflineReason.AUTHENTICATION
        }
        return CommOfflineReason.NETWORK
    }

    // Walks the cause chain from the exception itself and returns the first match, or null; a
    // cycle in the chain would never end this loop.
    private fun <T: Throwable> findCause(e: Throwable, type: Class<T>): T? {
        var current: Throwable? = e
        while (current != null) {
            if (type.isInstance(current)) {
                @Suppress("UNCHECKED_CAST")
                return current as T
            }
            current = current.cause
        }
        return null
    }

    companion object {
        // ===================================================================================================== //
        // ============================= LastLock-specific methods ==================================== //
        // ===================================================================================================== //

        fun createLastLockIterator(systemRawConfig: String): LastLockPollEvtsIterator {
            // systemRawConfig is not read, so every iterator starts with no catchup and no poll time.
            return LastLockPollEvtsIterator()
        }

    } // companion
}
