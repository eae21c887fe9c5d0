/*
 * Sets up a LastLock driver test. It starts a LastLockServer on a free port, loaded with the given
 * data lines, and creates a fresh in-memory DbFacade seeded with an account, a node and the
 * PROX_GENERIC layout and template. Each helper that saves or queries runs in its own transaction
 * through tx. A test saves controllers, doors and credentials, calls start to run the driver, and
 * uses await to poll doors, events or a reloaded controller until the driver's work shows. close
 * stops the driver, if one was started, and then the server.
 */
package z9.drivers.lastlock

import java.math.BigInteger
import lastlock.server.LastLockServer
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.fail
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.Account
import z9.om.Node
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredHolder
import z9.om.cred.CredTemplate
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.platform.lastlock.LastLockCredTemplates
import z9.platform.lastlock.LastLockDataFormats

const val KEY = "test-key"

// A LastLock server stand-in on a free port, a database, and the driver run against both as the platform runs it.
class LastLockFixture(vararg lines: String) : AutoCloseable {
    /**
     * Port 0 lets the server take a free port. Every constructor line is applied before start, so
     * those devices and audits exist before any client connects. The property is a var because
     * restartServer replaces the server.
     */
    var server = LastLockServer(0, KEY).also { s -> lines.forEach { s.apply(it) } }.start()
    val db = DbFacade()
    val account = save(Account().apply { name = "Acme" })
    val node = save(Node().apply { name = "node" })
    /**
     * The layout gets the fixture's account before it is saved, and the template is then built
     * around that saved layout.
     */
    val layout = save(LastLockDataFormats.PROX_GENERIC().apply { account = this@LastLockFixture.account })
    val template = save(LastLockCredTemplates.PROX_GENERIC(layout))
    var driver: LastLockDriver? = null

    /**
     * Each call uses its own session. The commit happens only if block returns. If block throws,
     * closeSession rolls back the still-active transaction, so nothing from it is stored.
     */
    fun <T> tx(block: (Session) -> T): T {
        val session = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            val result = block(session)
            DbFacade.flushAndCommitIfTransactionActive(session)
            return result
        } finally {
            db.closeSession(session)
        }
    }

    /**
     * Returns the same object it was given, now persisted, so callers can chain on it.
     */
    fun <T : Any> save(obj: T): T = tx { it.save(obj); obj }

    /**
     * The defaults point at this fixture's server and key. A test can pass null to leave the
     * address, port or key unset. encrypted defaults to false, which sets disableEncryption to
     * true.
     */
    fun controller(address: String? = "localhost", port: Int? = server.port, key: String? = KEY, encrypted: Boolean = false) = save(Controller().apply {
        name = "LastLock $address $port $key"
        devMod = DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION
        devPlatform = DevPlatform.LAST_LOCK
        enabled = true
        this.address = address
        this.node = this@LastLockFixture.node
        this.account = this@LastLockFixture.account
        controllerConfig.port = port
        controllerConfig.password = key
        controllerConfig.disableEncryption = !encrypted
    })

    /**
     * The door is linked to its controller through physicalParent. The account argument lets a
     * test place a door under a different account.
     */
    fun newDoor(externalId: String, parent: Controller?, devMod: DevMod = DevMod.DOOR_LAST_LOCK, account: Account = this.account) = save(Door().apply {
        name = "Door $externalId"
        this.externalId = externalId
        this.devMod = devMod
        devPlatform = DevPlatform.LAST_LOCK
        enabled = true
        address = ""
        this.node = this@LastLockFixture.node
        this.account = account
        physicalParent = parent
    })

    /**
     * The default holder is saved once per call, so each credential gets a new holder unless one
     * is passed. A null credNum leaves the card number null. block runs after the defaults and
     * before the save, so it can override any of them.
     */
    fun cred(credNum: Long?, template: CredTemplate = this.template, holder: CredHolder = save(CredHolder()), block: Cred.() -> Unit = {}) = save(Cred().apply {
        name = "Cred $credNum"
        account = this@LastLockFixture.account
        credTemplate = template
        credHolder = holder
        cardPin = CardPin().apply { this.credNum = credNum?.let { BigInteger.valueOf(it) } }
        block()
    })

    /**
     * The same pollMillis is passed as both constructor arguments. The driver is recorded before
     * run, so close can stop it.
     */
    fun start(pollMillis: Int = 200): LastLockDriver =
        LastLockDriver(pollMillis, pollMillis).also {
            driver = it
            it.run(Z9DaemonGlobals(db), ThreadGroup("test"))
        }

    fun <T> query(hql: String, cls: Class<T>): List<T> = tx { it.createQuery(hql, cls).list() }

    fun doors(): List<Door> = query("from Door", Door::class.java)

    fun door(externalId: String): Door? = doors().firstOrNull { it.externalId == externalId }

    /**
     * Only events that have an externalId are returned, sorted by it, which keeps the order stable
     * between runs.
     */
    fun evts(): List<Evt> = query("from Evt where externalId is not null order by externalId", Evt::class.java)

    fun reload(controller: Controller): Controller = tx { it.get(Controller::class.java, controller.unid) }

    /**
     * The new server reuses the port, so existing controllers still point at it. It starts empty,
     * because the constructor's lines are not applied again.
     */
    fun restartServer() {
        val port = server.port
        server.shutdown()
        server = LastLockServer(port, KEY).start()
    }

    override fun close() {
        driver?.stop()
        server.shutdown()
    }
}

/**
 * The condition is checked every 50 ms. Because it is tested before the deadline, a condition that
 * becomes true late still passes. After timeoutMillis, fail throws with the message.
 */
fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
        Thread.sleep(50)
    }
}
