// Stand-in for the platform that loads this driver: the base of door drivers that sync with a cloud API.
// run() starts the driver's threads; each finds the enabled doors of the driver's devMod (also ones imported later),
// claims and connects each, keeps renewing the claims, and syncs the creds of the door's account to it.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTimeZone
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.DoorDriver
import z9.drivers.DriverBase
import z9.drivers.sync.SyncActionType
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.xml.DoorRef

private const val DOOR_SCAN_MILLIS = 200L

abstract class DoorApiSyncDriverBase<API, CACHE, D2A, SDI, PEI, EXT>(
    devPlatform: DevPlatform,
    val driverName: String,
    val devModDriverUses: DevMod,
    val objTypesSyncedToHardware: Array<SyncObjType>,
    hardwareSyncableSubtypes: Set<SyncObjSubType>,
    optimalMaxEntriesPerSide: Map<SyncObjType, Int>,
    controllerDevPlatform: DevPlatform,
    cntrlOffsetOutputNum: Int,
    cntrlNumOutputs: Int,
    supportsDirectModeToggle: Boolean,
    val logger: Logger,
) {
    lateinit var daemonGlobals: Z9DaemonGlobals
    lateinit var dbFacade: DbFacade
    var driverManagedStateDistributor: DriverManagedStateDistributor? = null
    private val doorStates = ConcurrentHashMap<Int, DoorState>()
    private val threads = CopyOnWriteArrayList<Thread>()
    @Volatile
    private var stopped = false

    // What the driver holds for one claimed door; api, cache, domain2api and ext are the driver's own.
    class DoorState(door: Door) {
        val doorUnid: Int = door.unid!!
        val logPrefix: String = DriverBase.logPrefix(door)
        val syncStateTracker = SyncStateTracker(door.account?.unid)
        lateinit var doorRef: DoorRef
        var doorPhysicalParentRef: DoorRef? = null
        lateinit var defaultTimeZone: String
        var api: Any? = null
        var cache: Any? = null
        var domain2api: Any? = null
        var ext: Any? = null
        @Volatile
        var connected = false
        @Volatile
        var credSyncPending = true

        init {
            update(door)
        }

        // The door's time zone, else its site's, else its controller's.
        fun update(door: Door) {
            doorRef = DoorRef(door)
            doorPhysicalParentRef = door.physicalParent?.let { DoorRef(it) }
            defaultTimeZone = door.timeZone ?: door.site?.timeZone ?: door.physicalParent?.timeZone ?: DateTimeZone.getDefault().id
        }
    }

    abstract fun getNumExecutorThreads(): Int

    abstract fun getDriverManagedStateDistributorToUse(): DriverManagedStateDistributor

    abstract fun claim(door: Door, operation: String): Boolean

    abstract fun renew(doorState: DoorState, operation: String): Boolean

    abstract fun release(doorState: DoorState, operation: String): Boolean

    abstract fun release(door: Door, operation: String): Boolean

    abstract fun doConnect(doorState: DoorState)

    abstract fun doLoadCache(doorState: DoorState)

    abstract fun reportOnline(doorState: DoorState)

    abstract fun reportOffline(doorState: DoorState, commOfflineReason: CommOfflineReason?)

    abstract fun doConnectSync(doorState: DoorState)

    abstract fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)

    abstract fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)

    abstract fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement)

    // Threads split the doors between them by unid.
    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        dbFacade = daemonGlobals.dbFacade
        driverManagedStateDistributor = getDriverManagedStateDistributorToUse()
        val numThreads = getNumExecutorThreads()
        for (i in 0 until numThreads) {
            val thread = Thread(threadGroup, { doorLoop(i, numThreads) }, "$driverName $i")
            thread.isDaemon = true
            threads.add(thread)
            thread.start()
        }
    }

    private fun doorLoop(index: Int, numThreads: Int) {
        while (!stopped) {
            try {
                scanDoors(index, numThreads)
                Thread.sleep(DOOR_SCAN_MILLIS)
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                logger.warn("$driverName: $e", e)
            }
        }
    }

    private fun scanDoors(index: Int, numThreads: Int) {
        val session = dbFacade.openSession()
        val doors = try {
            session.createCriteria(Door::class.java)
                .add(Restrictions.eq("devMod", devModDriverUses)).add(Restrictions.eq("enabled", true)).list()
                .map { it as Door }.filter { it.unid!! % numThreads == index }
        } finally {
            dbFacade.closeSession(session)
        }
        val doorUnids = doors.map { it.unid!! }.toSet()
        for (doorState in doorStates.values) {
            if (doorState.doorUnid % numThreads != index) continue
            if (doorState.doorUnid !in doorUnids || !renew(doorState, "renew")) {
                doorStates.remove(doorState.doorUnid)
                release(doorState, "release")
            }
        }
        for (door in doors) {
            if (!doorStates.containsKey(door.unid) && claim(door, "claim")) {
                val doorState = DoorState(door)
                doorState.ext = (this as? DoorDriver)?.createStateExtension()
                doorStates[doorState.doorUnid] = doorState
            }
            val doorState = doorStates[door.unid] ?: continue
            if (!doorState.connected) connect(doorState) else if (doorState.credSyncPending) syncCreds(doorState)
        }
    }

    private fun connect(doorState: DoorState) = synchronized(doorState) {
        try {
            doConnect(doorState)
            doLoadCache(doorState)
            reportOnline(doorState)
            doConnectSync(doorState)
            doorState.connected = true
            syncCreds(doorState)
        } catch (e: CommOfflineReasonException) {
            if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}not connected (${e.commOfflineReason}): $e")
            reportOffline(doorState, e.commOfflineReason)
        }
    }

    // Sends every cred that changed since the last pass; a failed pass is tried again on the next scan.
    private fun syncCreds(doorState: DoorState) = synchronized(doorState) {
        doorState.credSyncPending = false
        val session = dbFacade.openSession()
        try {
            val elements = doorState.syncStateTracker.getSyncStateElements_All(session, SyncObjType.CRED, 0)
            for ((action, list) in elements) {
                if (action == SyncActionType.NO_CHANGE) continue
                for (element in list) {
                    val deleted = action == SyncActionType.DELETE
                    val taskElement = ApiSyncTaskElement(SyncObjType.CRED, element.objUnid, if (deleted) null else session.get(Cred::class.java, element.objUnid))
                    execute(doorState, taskElement, session)
                    doorState.syncStateTracker.record(element.objUnid, if (deleted) null else element.objVersion)
                }
            }
        } catch (e: Exception) {
            doorState.credSyncPending = true
            logger.warn("${doorState.logPrefix}cred sync failed, will retry: $e")
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun execute(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
        if (taskElement.obj == null) domain2ApiDelete(doorState, taskElement, session) else domain2ApiUpdate(doorState, taskElement, session)
        executeSyncTaskElement(doorState, taskElement)
    }

    // Each change of a synced type goes to every connected door; a PRIV change is followed by a CRED pass.
    open fun onDbChanges(changes: List<DbChange>) {
        for (change in changes) {
            if (change.syncObjType !in objTypesSyncedToHardware) continue
            for (doorState in doorStates.values) {
                if (!doorState.connected) continue
                synchronized(doorState) {
                    val session = dbFacade.openSession()
                    try {
                        val obj = if (change.deleted) null else session.get(syncObjClass(change.syncObjType), change.objUnid)
                        if (obj is Door && obj.unid == doorState.doorUnid) doorState.update(obj)
                        execute(doorState, ApiSyncTaskElement(change.syncObjType, change.objUnid, obj), session)
                        if (change.syncObjType == SyncObjType.CRED) doorState.syncStateTracker.record(change.objUnid, (obj as Cred?)?.version)
                    } catch (e: Exception) {
                        doorState.credSyncPending = true
                        logger.warn("${doorState.logPrefix}onDbChanges: ${change.syncObjType} ${change.objUnid}: $e")
                    } finally {
                        dbFacade.closeSession(session)
                    }
                    if (change.syncObjType == SyncObjType.PRIV) syncCreds(doorState)
                }
            }
        }
    }

    fun credUnidsReferencedByPriv(priv: DoorAccessPriv): List<Int> {
        val session = dbFacade.openSession()
        try {
            return session.createQuery("select c.unid from Cred c join c.privileges p where p.unid = :privUnid", Int::class.javaObjectType)
                .setParameter("privUnid", priv.unid).list()
        } finally {
            dbFacade.closeSession(session)
        }
    }

    fun rewindObjVersionToForceSync(doorState: DoorState, syncObjType: SyncObjType, objUnids: Collection<Int>, session: Session) {
        require(syncObjType == SyncObjType.CRED) { "only CRED is tracked" }
        doorState.syncStateTracker.rewind(objUnids)
    }

    // Sends every cred of the door's account again.
    open fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        val doorState = doorStates[door.unid] ?: throw IllegalStateException("${DriverBase.logPrefix(door)}not connected")
        synchronized(doorState) {
            doorState.syncStateTracker.rewindAll()
            syncCreds(doorState)
        }
    }

    open fun stop() {
        stopped = true
        threads.forEach { it.interrupt() }
        doorStates.values.forEach { release(it, "stop") }
        doorStates.clear()
    }

    open fun join(millis: Int) {
        threads.forEach { it.join(millis.toLong()) }
    }

    open fun getThreads(): MutableList<Thread>? = ArrayList(threads)

    open fun healthCheck() {
        if (stopped) return
        threads.filter { !it.isAlive }.forEach { logger.warn("$driverName: thread ${it.name} is not running") }
    }

    open fun abort() = stop()
}
