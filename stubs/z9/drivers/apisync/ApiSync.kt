// Stand-in for the platform that loads this driver: the pieces its API-sync drivers share.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.sync.SyncActionType
import z9.om.cred.Cred
import z9.om.cred.CredHolder
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.Dev
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

interface ApiSyncPollEvtsIterator {
    fun hasMore(): Boolean
}

class UnusedApiSyncPollEvtsIterator : ApiSyncPollEvtsIterator {
    override fun hasMore(): Boolean = false
}

class UnusedApiSyncSelectiveDeleteIterator

// Shares driver-managed state between a controller driver and its door driver.
class DriverManagedStateDistributor

// One object to send to the hardware: obj is null when it was deleted; the driver fills in apiUpdate or apiDelete.
class ApiSyncTaskElement(val syncObjType: SyncObjType, val objUnid: Int, val obj: Any?) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}

internal fun syncObjClass(syncObjType: SyncObjType): Class<*> = when (syncObjType) {
    SyncObjType.DEV -> Dev::class.java
    SyncObjType.CRED -> Cred::class.java
    SyncObjType.CRED_HOLDER -> CredHolder::class.java
    SyncObjType.PRIV -> DoorAccessPriv::class.java
}

// Runs a driver's delayed tasks, such as reconnects; a failing task is logged and dropped.
class ApiSyncExecutor(name: String) {
    private val pool = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "$name executor").apply { isDaemon = true } }

    fun schedule(controllerUnid: Int, logPrefix: String, task: Runnable, delay: Long, unit: TimeUnit) {
        if (pool.isShutdown) return
        pool.schedule({
            try {
                task.run()
            } catch (e: Exception) {
                LogManager.getLogger(ApiSyncExecutor::class.java).warn("${logPrefix}task for controller $controllerUnid failed: $e", e)
            }
        }, delay, unit)
    }

    fun shutdownNow() {
        pool.shutdownNow()
    }
}

// The creds of one account as last sent to one door, by unid and version; a version of -1 forces a resend.
class SyncStateTracker(private val accountUnid: Int?) {
    private val synced = ConcurrentHashMap<Int, Int>()

    // Every cred with a unid above afterUnid, sorted by what a sync pass must do with it.
    fun getSyncStateElements_All(session: Session, syncObjType: SyncObjType, afterUnid: Int): Map<SyncActionType, List<SyncStateElement>> {
        require(syncObjType == SyncObjType.CRED) { "only CRED is tracked" }
        val criteria = session.createCriteria(Cred::class.java).add(Restrictions.gt("unid", afterUnid))
        val current = DbFacade.addAccountCriteria(accountUnid, criteria).list().map { it as Cred }.associate { it.unid!! to it.version }
        val result = LinkedHashMap<SyncActionType, MutableList<SyncStateElement>>()
        fun add(action: SyncActionType, element: SyncStateElement) = result.getOrPut(action) { mutableListOf() }.add(element)
        for ((unid, version) in current) {
            add(when (synced[unid]) { null -> SyncActionType.INSERT; version -> SyncActionType.NO_CHANGE; else -> SyncActionType.UPDATE }, SyncStateElement(unid, version))
        }
        for (unid in synced.keys) if (unid > afterUnid && unid !in current) add(SyncActionType.DELETE, SyncStateElement(unid, -1))
        return result
    }

    // Records what the hardware now holds; a null version means the cred is gone from it.
    fun record(objUnid: Int, version: Int?) {
        if (version == null) synced.remove(objUnid) else synced[objUnid] = version
    }

    fun rewind(objUnids: Collection<Int>) {
        for (unid in objUnids) synced.computeIfPresent(unid) { _, _ -> -1 }
    }

    fun rewindAll() = rewind(synced.keys.toList())
}
