// Stand-in for the platform that loads this driver: the base of controller drivers that sync with a cloud API.
// run() does what the platform's driver manager does, on plain threads: one thread per enabled controller of
// the driver's devMod connects it, retries while it is offline, and polls events and device state on their intervals.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.Logger
import org.hibernate.criterion.Restrictions
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverBase
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType

private const val LOOP_MILLIS = 50L

abstract class ApiSyncDriverBase<API, CACHE, D2A, SDI, PEI : ApiSyncPollEvtsIterator, EXT>(
    driverPlatform: DevPlatform,
    val driverName: String,
    val controllerDevMod: DevMod,
    val modelSyncTypes: Array<SyncObjType>,
    syncObjSubTypes: Set<SyncObjSubType>,
    syncObjType2priority: Map<SyncObjType, Int>,
    evtPlatform: DevPlatform,
    val evtPollInterval: Int,
    val devStatePollInterval: Int,
    val log: Logger,
) {
    lateinit var daemonGlobals: Z9DaemonGlobals
    lateinit var dbFacade: DbFacade
    val executor = ApiSyncExecutor(driverName)
    val driverManagedStateDistributor = DriverManagedStateDistributor()
    private val controllerStates = ConcurrentHashMap<Int, ControllerState<EXT>>()
    private val threads = ConcurrentHashMap<Int, Thread>()
    @Volatile
    private var stopped = false

    // What the driver knows of one controller, read from its row when the driver starts.
    inner class ControllerState<X>(controller: Controller) {
        val controllerUnid: Int = controller.unid!!
        val accountUnid: Int? = controller.account?.unid
        val controllerAddress: String? = controller.address
        val controllerPort: Int? = controller.controllerConfig.port
        val controllerPassword: String? = controller.controllerConfig.password
        val controllerDisableEncryption: Boolean = controller.controllerConfig.disableEncryption
        val logPrefix: String = DriverBase.logPrefix(controller)
        var ext: X? = null
        var api: API? = null
        var cache: CACHE? = null
        var domain2api: D2A? = null
        var pollEvtsIterator: PEI? = null
        @Volatile
        var online = false
        @Volatile
        var removed = false
    }

    class PollEvtsTask(private val driver: ApiSyncDriverBase<*, *, *, *, *, *>, private val controllerUnid: Int) : Runnable {
        override fun run() = driver.pollEvtsNow(controllerUnid)
    }

    class PollDevStateTask(private val driver: ApiSyncDriverBase<*, *, *, *, *, *>, private val controllerUnid: Int) : Runnable {
        override fun run() = driver.pollDevStateNow(controllerUnid)
    }

    abstract fun doConnect(controllerState: ControllerState<EXT>)

    abstract fun reportOnline(controllerState: ControllerState<EXT>)

    abstract fun reportOffline(controllerState: ControllerState<EXT>, commOfflineReason: CommOfflineReason?)

    abstract fun doLoadCache(controllerState: ControllerState<EXT>)

    abstract fun doConnectSync(controllerState: ControllerState<EXT>)

    abstract fun pollEvts(controllerState: ControllerState<EXT>)

    abstract fun pollDevState(controllerState: ControllerState<EXT>)

    abstract fun executeSyncTaskElement(controllerState: ControllerState<EXT>, taskElement: ApiSyncTaskElement)

    abstract fun onControllerStateRemoved(controllerState: ControllerState<EXT>)

    abstract fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door)

    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        dbFacade = daemonGlobals.dbFacade
        val session = dbFacade.openSession()
        val controllers = try {
            session.createCriteria(Controller::class.java)
                .add(Restrictions.eq("devMod", controllerDevMod)).add(Restrictions.eq("enabled", true)).list()
        } finally {
            dbFacade.closeSession(session)
        }
        for (controller in controllers) {
            val controllerState = ControllerState<EXT>(controller as Controller)
            controllerStates[controllerState.controllerUnid] = controllerState
            val thread = Thread(threadGroup, { controllerLoop(controllerState) }, "$driverName ${controllerState.controllerUnid}")
            thread.isDaemon = true
            threads[controllerState.controllerUnid] = thread
            thread.start()
        }
    }

    private fun controllerLoop(controllerState: ControllerState<EXT>) {
        var nextConnect = 0L
        var nextPollEvts = 0L
        var nextPollDevState = 0L
        while (!stopped && !controllerState.removed) {
            val now = System.currentTimeMillis()
            try {
                if (!controllerState.online) {
                    if (now >= nextConnect) {
                        nextConnect = now + devStatePollInterval
                        connect(controllerState)
                        nextPollEvts = now
                        nextPollDevState = now + devStatePollInterval
                    }
                } else {
                    if (now >= nextPollEvts) {
                        nextPollEvts = now + evtPollInterval
                        pollEvtsNow(controllerState.controllerUnid)
                    }
                    if (now >= nextPollDevState) {
                        nextPollDevState = now + devStatePollInterval
                        pollDevStateNow(controllerState.controllerUnid)
                    }
                }
                Thread.sleep(LOOP_MILLIS)
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                log.warn("${controllerState.logPrefix}$driverName: $e", e)
            }
        }
    }

    private fun connect(controllerState: ControllerState<EXT>) = synchronized(controllerState) {
        try {
            doConnect(controllerState)
            reportOnline(controllerState)
            doLoadCache(controllerState)
            doConnectSync(controllerState)
            controllerState.online = true
        } catch (e: CommOfflineReasonException) {
            log.warn("${controllerState.logPrefix}offline (${e.commOfflineReason}), will retry: $e")
            reportOffline(controllerState, e.commOfflineReason)
        }
    }

    // Polls again at once while the iterator says a catchup has more to fetch.
    private fun pollEvtsNow(controllerUnid: Int) {
        val controllerState = controllerStates[controllerUnid] ?: return
        synchronized(controllerState) {
            if (!controllerState.online || controllerState.removed) return
            do {
                pollEvts(controllerState)
            } while (controllerState.pollEvtsIterator?.hasMore() == true && !controllerState.removed)
        }
    }

    private fun pollDevStateNow(controllerUnid: Int) {
        val controllerState = controllerStates[controllerUnid] ?: return
        synchronized(controllerState) {
            if (controllerState.online && !controllerState.removed) pollDevState(controllerState)
        }
    }

    fun findControllerStateByUnid(controllerUnid: Int): ControllerState<EXT>? = controllerStates[controllerUnid]

    fun getOnlineControllerStateByUnid(controllerUnid: Int): ControllerState<EXT> {
        val controllerState = controllerStates[controllerUnid]
        if (controllerState == null || !controllerState.online) throw ControllerOfflineException("Controller $controllerUnid is not online")
        return controllerState
    }

    fun doorServicedByThisDriver(door: Door): Boolean = controllerStates.containsKey(door.physicalParent?.unid)

    // A deleted or disabled controller loses its state; changes of the synced types go to every online controller.
    open fun onDbChanges(changes: List<DbChange>) {
        for (change in changes) {
            val controllerState = if (change.syncObjType == SyncObjType.DEV) controllerStates[change.objUnid] else null
            if (controllerState == null && change.syncObjType !in modelSyncTypes) continue
            val session = dbFacade.openSession()
            try {
                val obj = if (change.deleted) null else session.get(syncObjClass(change.syncObjType), change.objUnid)
                if (controllerState != null && (obj as Controller?)?.enabled != true) {
                    removeControllerState(controllerState)
                    continue
                }
                if (change.syncObjType !in modelSyncTypes) continue
                for (state in controllerStates.values) {
                    if (state.online) executeSyncTaskElement(state, ApiSyncTaskElement(change.syncObjType, change.objUnid, obj))
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    private fun removeControllerState(controllerState: ControllerState<EXT>) {
        controllerStates.remove(controllerState.controllerUnid)
        controllerState.removed = true
        controllerState.online = false
        onControllerStateRemoved(controllerState)
    }

    open fun stop() {
        stopped = true
        controllerStates.values.forEach { removeControllerState(it) }
        executor.shutdownNow()
        threads.values.forEach { it.interrupt() }
    }

    open fun join(millis: Int) {
        threads.values.forEach { it.join(millis.toLong()) }
    }

    open fun getThreads(): MutableList<Thread>? = ArrayList(threads.values)

    // Reports threads of controllers still in use that ended while the driver still runs.
    open fun healthCheck() {
        if (stopped) return
        threads.filterKeys { controllerStates.containsKey(it) }.values.filter { !it.isAlive }.forEach { log.warn("$driverName: thread ${it.name} is not running") }
    }

    open fun abort() = stop()
}
