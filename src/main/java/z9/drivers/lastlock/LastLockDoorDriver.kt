package z9.drivers.lastlock

import lastlock.api.CredentialOuterClass

import org.OrgOuterClass
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTime

import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.ConsoleRequest
import z9.drivers.ControllerOfflineException
import z9.drivers.DoorDriver
import z9.drivers.DriverBase
import z9.drivers.IoDriverDoorStateExtension
import z9.drivers.SkipDomainObjectException
import z9.drivers.access.SchedsOrAlways
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.sync.SyncActionType
import z9.feature.Feature
import z9.feature.FeatureMetadata
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevMod.DOOR_LAST_LOCK
import z9.om.dev.DevPlatform.LAST_LOCK
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType.CRED_DOOR
import z9.om.sync.SyncObjSubType.DATA_FORMAT_BINARY
import z9.om.sync.SyncObjSubType.DATA_LAYOUT_BASIC
import z9.om.sync.SyncObjSubType.DEV_DOOR
import z9.om.sync.SyncObjSubType.PRIV_DOOR
import z9.om.sync.SyncObjType.CRED
import z9.om.sync.SyncObjType.CRED_HOLDER
import z9.om.sync.SyncObjType.DEV
import z9.om.sync.SyncObjType.PRIV
import z9.om.sync.SyncStateElement
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.DoorRef

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(LastLockDoorDriver::class.java, "z9.drivers.lastlock", "LastLockDoorDriver")

/**
 * Door-level driver that syncs credentials from z9 domain objects to a Last Lock device.
 *
 * This driver extends [DoorApiSyncDriverBase] and handles:
 * - CRED sync: Syncs credentials to the device
 * - PRIV sync: Triggers credential re-sync when door access privileges change
 * - CRED_HOLDER sync: Pushes user-bound credentials to the device
 * - DEV sync: Timezone configuration sync from z9 to device
 *
 * Communication uses the [LastLockApi] interface, taken from the parent controller
 * state held by [LastLockDriver] when the door connects.
 */
@NoObfuscate(reason = NoObfuscateReason.SPRING_BEAN)
@FeatureMetadata(
  feature = Feature.DEV_LAST_LOCK_LOCK,
  canHaveInstances = false
)
class LastLockDoorDriver(
    private val integrationDriver: LastLockDriver
) : DoorApiSyncDriverBase<
        LastLockApi,
        LastLockApiCache,
        Domain2LastLock,
        UnusedApiSyncSelectiveDeleteIterator,
        UnusedApiSyncPollEvtsIterator,
        LastLockDoorStateExtension
        >(
    /* devPlatform                 */ LAST_LOCK,
    /* driverName                  */ "Last Lock Door Driver",
    /* devModDriverUses            */ DOOR_LAST_LOCK,
    /* objTypesSyncedToHardware    */ arrayOf(
        CRED,           // Sync credentials for users with access
        CRED_HOLDER,    // Sync credential changes when user credentials change
        PRIV,           // Sync credentials when door access changes (users added/removed)
        DEV             // Configuration sync from z9 to device (timezone)
    ),
    /* hardwareSyncableSubtypes   */ setOf(
        CRED_DOOR,
        PRIV_DOOR,
        DATA_FORMAT_BINARY,
        DATA_LAYOUT_BASIC,
        DEV_DOOR
    ),
    /* optimalMaxEntriesPerSide    */ mapOf(
        CRED to 100,
        CRED_HOLDER to 100
    ),
    /* controllerDevPlatform       */ LAST_LOCK,
    /* cntrlOffsetOutputNum        */ 0,
    /* cntrlNumOutputs             */ 0,
    /* supportsDirectModeToggle    */ true,
    /* logger                      */ logger
), DoorDriver {
    // This constant is not referenced in this class.
    companion object {
        /** Default for door-level encryption disable. */
        const val DOOR_DISABLE_ENCRYPTION_DEFAULT: Boolean = true
    }

    /**
     * Doors need no per-door state, so every door gets an empty extension.
     */
    override fun createStateExtension(): IoDriverDoorStateExtension {
        return LastLockDoorStateExtension()
    }

    // Returning null sends no console request, so the alarm threshold is ignored.
    override fun setAlarmThreshold(door: DoorState?, alarmThresholdMs: Int): ConsoleRequest? {
        return null
    }


    //================================= Abstract Implementation Methods =================================//


    override fun getNumExecutorThreads(): Int =
        daemonGlobals.daemonConfig.lastLockDriverConfig.numExecutorThreads ?: 1

    // Door and controller drivers share one distributor so that state is coordinated across both
    // levels.
    override fun getDriverManagedStateDistributorToUse(): DriverManagedStateDistributor {
        // Use the same distributor as the integration driver to coordinate state
        return integrationDriver.driverManagedStateDistributor
    }

    /**
     * Checks if we can claim control of the door.
     * We can only claim if the parent controller is online.
     */
    override fun claim(door: Door, operation: String): Boolean {
        // A door with no physical parent can never be claimed, because its controller state is
        // found through the parent's unid.
        val parentUnid = door.physicalParent?.unid
        if (parentUnid == null) {
            logger.warn(DriverBase.logPrefix(door) + "claim: door.physicalParent is null")
            return false
        }

        // Check if parent controller is online
        val controllerState = integrationDriver.findControllerStateByUnid(parentUnid)
        // Finding a controller state counts as the controller being online. No connection test is
        // made here.
        return controllerState != null
    }

    /**
     * Renews the claim on the door.
     * Check if controller is still online.
     */
    override fun renew(doorState: DoorState, operation: String): Boolean {
        // Renew uses the same rule as claim, so the door loses its claim as soon as the parent
        // controller state disappears.
        val parentUnid = doorState.doorPhysicalParentRef?.unid
        if (parentUnid == null) {
            logger.warn(doorState.logPrefix + "renew: doorState.doorPhysicalParentRef is null")
            return false
        }

        // Check if parent controller is online
        val controllerState = integrationDriver.findControllerStateByUnid(parentUnid)
        return controllerState != null
    }

    /**
     * Releases the door.
     * For Last Lock, this is a no-op.
     */
    override fun release(doorState: DoorState, operation: String): Boolean {
        // Last Lock doesn't require explicit release
        return true
    }

    /**
     * Cold version of release - doesn't require DoorState.
     */
    override fun release(door: Door, operation: String): Boolean {
        // Last Lock doesn't require explicit release
        return true
    }


    //================================= Connection Methods =================================//


    /**
     * Connect to the door using the shared API client from the integration driver.
     */
    override fun doConnect(doorState: DoorState) {
        // A missing parent here is treated as a broken state and thrown, whereas claim returns
        // false in the same case.
        val parentRef = doorState.doorPhysicalParentRef ?: throw IllegalStateException("doorState.doorPhysicalParentRef is null")

        // Get the controller state from the integration driver
        val controllerState = try {
            integrationDriver.getOnlineControllerStateByUnid(parentRef.unid)
        } catch (e: ControllerOfflineException) {
            // Wrapping the error marks the door offline with a generic reason instead of letting
            // the controller exception escape.
            throw CommOfflineReasonException(CommOfflineReason.GENERIC, e)
        }

        // Get API and cache from controller state
        doorState.api = controllerState.api!!
        doorState.cache = controllerState.cache!!
        doorState.domain2api = controllerState.domain2api!!

        // Initialize door-specific extension if needed
        if (doorState.ext == null) {
            doorState.ext = LastLockDoorStateExtension()
        }

        logger.info(doorState.logPrefix + "doConnect: parent=$parentRef is online")
    }

    /**
     * Load API cache for the door. No-op.
     */
    override fun doLoadCache(doorState: DoorState) {
    }

    /**
     * Report the door as online. No-op.
     */
    override fun reportOnline(doorState: DoorState) {
    }

    /**
     * Report the door as offline. No-op.
     */
    override fun reportOffline(doorState: DoorState, commOfflineReason: CommOfflineReason?) {
    }


    //================================= Sync Methods =================================//


    /**
     * Connect sync - called after doConnect to perform initial sync.
     *
     * Syncs door-level configuration to the device:
     * - Timezone: Sends the door's default timezone to the device
     */
    override fun doConnectSync(doorState: DoorState) {
        if (logger.isDebugEnabled) {
            logger.debug(doorState.logPrefix + "doConnectSync")
        }

        // Sync timezone to device
        syncTimezoneToDevice(doorState)

        if (logger.isDebugEnabled) {
            logger.debug(doorState.logPrefix + "doConnectSync complete")
        }
    }

    /**
     * Syncs the door's default timezone to the device's configuration.
     * Failures are logged and not rethrown.
     */
    private fun syncTimezoneToDevice(doorState: DoorState) {
        // This path is best effort: with no API or no numeric external id it returns quietly, and
        // an API failure is only logged, so connect sync never fails because of the timezone.
        val api = doorState.api as LastLockApi? ?: return
        // The device id is the door's external id read as an Int. A missing id or a non-numeric
        // one such as "A1" gives null.
        val deviceId = doorState.doorRef.externalId?.toIntOrNull()

        if (deviceId == null) {
            logger.warn(doorState.logPrefix + "syncTimezoneToDevice: door has no externalId (deviceId)")
            return
        }

        val tz = doorState.defaultTimeZone
        logger.info(doorState.logPrefix + "syncTimezoneToDevice: syncing timezone=$tz to deviceId=$deviceId")

        val config = OrgOuterClass.Configuration.newBuilder()
            .setTimeZone(tz)
            .build()

        try {
            // Configuration is sent as a map from device id to config, here holding just one entry
            // for this door.
            api.setConfiguration(mapOf(deviceId to config))
            logger.info(doorState.logPrefix + "syncTimezoneToDevice: timezone sync complete")
        } catch (e: LastLockApiInvocationException) {
            logger.warn(doorState.logPrefix + "syncTimezoneToDevice: failed to sync timezone: $e")
        }
    }

    /**
     * Map domain objects to API values for sync updates.
     *
     * Handles:
     * - CRED: Wraps the credential for sync
     * - CRED_HOLDER: Nothing to map; the push happens in executeSyncTaskElement
     * - PRIV (DoorAccessPriv): When door access privileges change, re-sync credentials
     * - DEV (Door): Marks door for timezone re-sync
     */
    override fun domain2ApiUpdate(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        // A task with no domain object is skipped for every type, including CRED, so no apiUpdate
        // is set.
        val obj = taskElement.obj ?: return
        when (taskElement.syncObjType) {
            CRED -> {
                // For CRED, the credential itself is synced
                val cred = obj as Cred
                logger.info(doorState.logPrefix + "domain2ApiUpdate: CRED ${cred.unid} (${cred.name})")
                taskElement.apiUpdate = cred
            }

            CRED_HOLDER -> {
                // When user-credential bindings change, re-push all their credentials
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "domain2ApiUpdate: CRED_HOLDER - will sync associated creds")
                }
                // Don't set apiUpdate here - the actual push happens in executeSyncTaskElement
            }

            PRIV -> {
                // When privilege changes, check if it's a door access privilege
                if (obj is DoorAccessPriv) {
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "domain2ApiUpdate: PRIV DoorAccessPriv - will sync associated creds")
                    }

                    // Force re-sync of the credentials referenced by the privilege by rewinding the objVersion tracking
                    val credUnidsThatMustResync = credUnidsReferencedByPriv(obj)
                    // Rewinding the tracked version of each credential named by the privilege
                    // makes it look changed, so a later CRED sync pass picks it up and pushes the
                    // full list again. Privileges other than DoorAccessPriv do not trigger this.
                    rewindObjVersionToForceSync(doorState, CRED, credUnidsThatMustResync, session)
                }
            }

            DEV -> {
                // DEV update triggers re-sync of door configuration (e.g., timezone)
                if (obj is Door && obj.unid == doorState.doorUnid) {
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "domain2ApiUpdate: DEV Door ${obj.unid}")
                    }
                    // apiUpdate is set only for this driver's own door. A DEV change for any other
                    // door leaves apiUpdate null, and executeSyncTaskElement then skips it.
                    taskElement.apiUpdate = obj
                }
            }

            else -> {
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "domain2ApiUpdate: ${taskElement.syncObjType} - not handled by door driver")
                }
            }
        }
    }

    /**
     * Map domain object deletions to API values for deletion handling.
     *
     * Handles deletion of CRED and CRED_HOLDER objects from the door.
     */
    override fun domain2ApiDelete(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        when (taskElement.syncObjType) {
            CRED -> {
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "domain2ApiDelete: CRED ${taskElement.objUnid}")
                }
                // The deleted object is gone, so only its unid is carried forward.
                // executeSyncTaskElement uses it just for logging before it rebuilds the full
                // list.
                taskElement.apiDelete = taskElement.objUnid
            }

            CRED_HOLDER -> {
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "domain2ApiDelete: CRED_HOLDER ${taskElement.objUnid}")
                }
                taskElement.apiDelete = taskElement.objUnid
            }

            else -> {
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "domain2ApiDelete: ${taskElement.syncObjType} - not handled by door driver")
                }
            }
        }
    }

    /**
     * Execute a sync task element - push credentials to the device.
     *
     * For CRED sync (delete/update):
     * - Re-push the full credential list for this door via pushCredentialsToDevice
     *
     * For CRED_HOLDER sync:
     * - Re-push the full credential list for this door
     *
     * For DEV sync (Door):
     * - Sync the door's timezone configuration to the device
     */
    override fun executeSyncTaskElement(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        // A missing API is an error here, whereas syncTimezoneToDevice returns quietly in the same
        // case.
        val api = doorState.api as LastLockApi? ?: throw IllegalStateException("API is null")
        val deviceId = doorState.doorRef.externalId?.toIntOrNull()

        // Without a numeric external id there is no device to address, so every type of task is
        // dropped with only a warning.
        if (deviceId == null) {
            logger.warn(doorState.logPrefix + "executeSyncTaskElement: door has no externalId (deviceId)")
            return
        }

        when (taskElement.syncObjType) {
            CRED -> {
                // The delete and update branches only log. The actual change reaches the device
                // through the full-list push after this block, whichever branch ran.
                if (taskElement.apiDelete != null) {
                    // CRED deleted - need to push updated credential list
                    logger.info(doorState.logPrefix + "executeSyncTaskElement: deleting CRED ${taskElement.apiDelete} from device $deviceId")
                } else if (taskElement.apiUpdate != null) {
                    // CRED updated - push credential to device
                    val cred = taskElement.apiUpdate as? Cred ?: return
                    logger.info(doorState.logPrefix + "executeSyncTaskElement: syncing CRED ${cred.unid} to device $deviceId")
                }

                // Push all credentials for this door (recompute the full list)
                pushCredentialsToDevice(doorState, api, deviceId)
            }

            CRED_HOLDER -> {
                // When user-credential binding changes, push all credentials for this door
                logger.info(doorState.logPrefix + "executeSyncTaskElement: CRED_HOLDER ${taskElement.apiDelete} deleted, re-pushing credentials to device $deviceId")
                pushCredentialsToDevice(doorState, api, deviceId)
            }

            DEV -> {
                // DEV (Door) update - sync timezone
                if (taskElement.apiUpdate != null) {
                    val door = taskElement.apiUpdate as? Door ?: return
                    // Only process if this is for our door
                    if (door.unid != doorState.doorUnid) return

                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "executeSyncTaskElement: DEV Door ${door.unid} - syncing timezone")
                    }

                    // Get the timezone from the door state
                    val tz = doorState.defaultTimeZone
                    // The external id is read and checked a second time here, even though deviceId
                    // was already checked at the top of this method.
                    val dId = doorState.doorRef.externalId?.toIntOrNull()

                    if (dId == null) {
                        logger.warn(doorState.logPrefix + "executeSyncTaskElement: door has no externalId (deviceId)")
                        return
                    }

                    logger.info(doorState.logPrefix + "executeSyncTaskElement: syncing timezone=$tz to deviceId=$dId")

                    val config = OrgOuterClass.Configuration.newBuilder()
                        .setTimeZone(tz)
                        .build()

                    try {
                        api.setConfiguration(mapOf(dId to config))
                        logger.info(doorState.logPrefix + "executeSyncTaskElement: timezone sync complete")
                    } catch (e: LastLockApiInvocationException) {
                        logger.warn(doorState.logPrefix + "executeSyncTaskElement: failed to sync timezone: $e")
                    }
                }
            }

            else -> {
                if (logger.isTraceEnabled) {
                    logger.trace(doorState.logPrefix + "executeSyncTaskElement: ${taskElement.syncObjType} - not handled by door driver")
                }
            }
        }
    }


    //================================= Helper Methods =================================//


    /**
     * Push all user credentials to the device.
     *
     * This method:
     * 1. Loads ALL credentials that should be synced to this door
     * 2. Converts each to Credential proto format
     * 3. Calls LastLockApi.assign() with the full credential list
     */
    private fun pushCredentialsToDevice(doorState: DoorState, api: LastLockApi, deviceId: Int) {
        val domain2api = doorState.domain2api as Domain2LastLock?
            ?: throw IllegalStateException("domain2api is null")

        // A fresh uncached session is opened per push and closed in the finally block, so every
        // return or throw below still releases it.
        val session = dbFacade.openSessionNoCache()
        try {
            // Load DataLayout(s) for credential construction
            val dataLayouts = loadDataLayouts(session, doorState)

            // Load Door for sched evaluation
            val door = session.get(Door::class.java, doorState.doorUnid)
            if (door == null) {
                logger.warn(doorState.logPrefix + "pushCredentialsToDevice: Door ${doorState.doorUnid} not found in database")
                return
            }

            // Get ALL CRED objects that should be synced to this door
            val credSyncStateElementsMap = doorState.syncStateTracker.getSyncStateElements_All(session, CRED, 0)

            // Collect all credential elements that need to be synced
            // This includes INSERT, NO_CHANGE, and UPDATE - all should be sent to the device
            val allCredElements = mutableListOf<SyncStateElement>()

            // DELETE entries are left out on purpose: a credential missing from the assigned list
            // is dropped from the device. INSERT, NO_CHANGE and UPDATE all stay, because unchanged
            // credentials must be resent too.
            credSyncStateElementsMap[SyncActionType.INSERT]?.let { allCredElements.addAll(it) }
            credSyncStateElementsMap[SyncActionType.NO_CHANGE]?.let { allCredElements.addAll(it) }
            credSyncStateElementsMap[SyncActionType.UPDATE]?.let { allCredElements.addAll(it) }

            val credentials = mutableListOf<CredentialOuterClass.Credential>()

            for (element in allCredElements) {
                val credUnid = element.objUnid
                // Tracked credentials that no longer exist in the database are skipped, not
                // treated as errors.
                val cred = session.get(Cred::class.java, credUnid)
                if (cred == null) {
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "pushCredentialsToDevice: CRED $credUnid not found in database, skipping")
                    }
                    continue
                }

                try {
                    // Access is judged at the moment of the push, so a credential whose schedule
                    // or privilege only starts later is left out until a later push includes it.
                    val schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(cred, door, DateTime.now())

                    // Skip if cred has no access to this door
                    if (schedsOrAlways.isNever) {
                        if (logger.isDebugEnabled) {
                            logger.debug(doorState.logPrefix + "pushCredentialsToDevice: CRED $credUnid has no access to door, skipping")
                        }
                        continue
                    }

                    // Build sched map if needed
                    val schedMap = if (!schedsOrAlways.always && schedsOrAlways.schedUnids.isNotEmpty()) {
                        schedsOrAlways.schedUnids.associateWith { schedUnid ->
                            session.get(Sched::class.java, schedUnid) as Sched
                        }
                    } else {
                        emptyMap()
                    }

                    val credential = domain2api.toCredential(
                        cred = cred,
                        schedsOrAlways = schedsOrAlways,
                        schedsMap = schedMap,
                        dataLayouts = dataLayouts
                    )
                    credentials.add(credential)

                    // Log the Credential proto fields
                    val accessInfo = if (schedsOrAlways.always) "24/7" else "${schedsOrAlways.schedUnids.size} schedule(s)"
                    // The hex string is built even when debug logging is off. Each byte becomes
                    // two lowercase digits, so 3 bytes give a 6-character string.
                    val dataHex = credential.data.toByteArray().joinToString("") { "%02x".format(it) }
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "pushCredentialsToDevice: CRED $credUnid converted: " +
                                "type=${credential.credentialType}, " +
                                "data=$dataHex, " +
                                "access=$accessInfo")
                    }

                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "pushCredentialsToDevice: CRED $credUnid: $e")
                    }
                }
            }

            logger.info(doorState.logPrefix + "pushCredentialsToDevice: pushing ${credentials.size} credentials to deviceId=$deviceId")

            try {
                // Given an empty list, assign still runs, which sends an empty credential set to
                // the device.
                api.assign(deviceId, credentials)
                logger.info(doorState.logPrefix + "pushCredentialsToDevice: assign complete for deviceId=$deviceId")
            } catch (e: LastLockApiInvocationException) {
                logger.warn(doorState.logPrefix + "pushCredentialsToDevice: failed to assign credentials to deviceId=$deviceId: $e")
                // The failure is rethrown so the caller sees the sync task fail and can retry it.
                // The timezone pushes, by contrast, swallow their errors.
                throw e
            }

        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Resyncs a single door via doorResync_singleDev.
     */
    fun doDoorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        // This method logs and then delegates to the base resync, passing the session holder
        // through unchanged.
        logger.info(DriverBase.logPrefix(door) + "doDoorResync_singleDev: ${DoorRef(door)}")
        doorResync_singleDev(sessionHolder, door)
    }

    /**
     * Load the enabled BasicDataLayout domain objects for this door.
     *
     * Uses [DbFacade.addAccountCriteria] to load only BasicDataLayout instances
     * in the door's account, sorted by priority.
     */
    private fun loadDataLayouts(session: Session, doorState: DoorState): List<BasicDataLayout> {
        // Load the Door
        val door = session.get(Door::class.java, doorState.doorUnid)
        if (door == null) {
            logger.warn(doorState.logPrefix + "loadDataLayouts: Door not found")
            return emptyList()
        }

        // Only layouts in the door's account are loaded. Disabled ones are dropped before the
        // priority sort, and the sort is done in place on the mutable copy.
        val allDataLayouts = DbFacade.addAccountCriteria(door, session.createCriteria(BasicDataLayout::class.java)).list() as List<BasicDataLayout>
        val enabledDataLayouts = allDataLayouts.filter { it.enabled }.toMutableList()
        DbFacade.sortDataLayoutsByPriority(enabledDataLayouts)

        if (logger.isDebugEnabled) {
            logger.debug(doorState.logPrefix + "loadDataLayouts: found ${enabledDataLayouts.size} BasicDataLayout(s)")
        }

        return enabledDataLayouts
    }
}
