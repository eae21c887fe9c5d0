// The start: runs LastLockDriver against the LastLock server stand-in, doing the platform's part and no more.
// Usage: LastLockExample <host:port> <api key> <seconds>
package example

import java.math.BigInteger
import kotlin.system.exitProcess
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.lastlock.LastLockApi
import z9.drivers.lastlock.LastLockDriver
import z9.om.Account
import z9.om.Node
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredHolder
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.sync.SyncObjType
import z9.platform.lastlock.LastLockCredTemplates
import z9.platform.lastlock.LastLockDataFormats

object LastLockExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // Exactly three arguments are destructured here, and fewer make the program fail at once.
        // The third must parse as a whole number of seconds when the deadline is computed below.
        val (address, apiKey, seconds) = args
        val db = DbFacade()
        // Each tx call opens its own session and starts a transaction if none is active. It
        // commits only when the block returns normally, and it always closes the session, so
        // entities it returns are used afterwards only for their unid.
        fun <T> tx(block: (Session) -> T): T {
            val session = db.openSession()
            try {
                DbFacade.beginTransactionIfNotActive(session)
                return block(session).also { DbFacade.flushAndCommitIfTransactionActive(session) }
            } finally {
                db.closeSession(session)
            }
        }

        // The card number of the demo data's audit, read with the Prox Generic layout.
        val cred = tx { session ->
            val account = Account().apply { name = "Example" }.also { session.save(it) }
            // The controller carries the server address and takes the API key as its password.
            // Encryption is disabled, in line with the plaintext LastLockApi built at the end of
            // the run.
            session.save(Controller().apply {
                name = "LastLock"
                devMod = DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION
                devPlatform = DevPlatform.LAST_LOCK
                enabled = true
                this.address = address
                this.account = account
                node = Node().apply { name = "Example node" }.also { session.save(it) }
                controllerConfig.password = apiKey
                controllerConfig.disableEncryption = true
            })
            // The layout must be saved before the template built from it, because the template
            // refers to the saved layout.
            val layout = LastLockDataFormats.PROX_GENERIC().apply { this.account = account }.also { session.save(it) }
            val template = LastLockCredTemplates.PROX_GENERIC(layout).also { session.save(it) }
            // This Cred becomes detached once the tx session closes. Later code therefore takes
            // only its unid and loads it again in a fresh session.
            Cred().apply {
                name = "Ada's card"
                this.account = account
                credTemplate = template
                credHolder = CredHolder().apply { name = "Ada" }.also { session.save(it) }
                cardPin = CardPin().apply { credNum = BigInteger.valueOf(12345) }
                session.save(this)
            }
        }

        val driver = LastLockDriver(1000, 1000)
        // The driver works on the same DbFacade, so it sees the controller saved above.
        driver.run(Z9DaemonGlobals(db), ThreadGroup("LastLock"))
        // The deadline is in milliseconds: an argument of "10" puts it 10 000 ms after now.
        val end = System.currentTimeMillis() + seconds.toLong() * 1000
        var doors = emptyList<Door>()
        // Every 200 ms this polls for Door rows, which appear once the driver has imported the
        // server's devices. It gives up at the deadline and leaves the list empty.
        while (doors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            doors = tx { it.createQuery("from Door", Door::class.java).list() }
        }

        // If no door appeared in time, no privilege is made and the run goes straight on to
        // printing.
        if (doors.isNotEmpty()) {
            // One privilege covers every imported door. The cred is loaded again by unid in this
            // session so the privilege can be added to a managed entity.
            val priv = tx { session ->
                DoorAccessPriv().apply { name = "All doors"; this.doors.addAll(doors) }.also {
                    session.save(it)
                    session.get(Cred::class.java, cred.unid).privileges.add(it)
                }
            }
            // The new privilege is handed to the driver as a PRIV change so it recomputes and
            // sends what the doors should hold.
            driver.onDbChanges(listOf(DbChange(SyncObjType.PRIV, priv.unid!!)))
        }
        // maxOf keeps the sleep at zero when the polling loop has already run past the deadline,
        // because Thread.sleep rejects negative values.
        Thread.sleep(maxOf(0, end - System.currentTimeMillis()))

        println("Doors:")
        tx { it.createQuery("from Door", Door::class.java).list() }.forEach { println("  ${it.externalId}: ${it.name} (${it.devMod})") }
        println("Events:")
        tx { it.createQuery("from Evt order by hwTime", Evt::class.java).list() }.forEach {
            // The cred column falls back in order: the cred's name, then the referenced credential
            // number, then the raw data, and "-" when all are null.
            println("  ${it.hwTime} ${it.evtCode}${it.evtSubCode?.let { s -> " $s" } ?: ""} ${it.dev?.name ?: ""} cred=${it.cred?.name ?: it.evtCredRef?.credNum ?: it.data ?: "-"}")
        }
        println("Server:")
        // The address is split at its first ':' into host and port. An address with no ':' leaves
        // the whole string as the port text, and toInt then throws.
        val api = LastLockApi(address.substringBefore(':'), address.substringAfter(':').toInt(), true, apiKey)
        api.connect()
        for (device in api.listDeviceSummaries()) {
            // Each credential's data is printed as lowercase hex, two digits per byte.
            val credentials = device.credentials.credentialsList.map { "${it.credentialType} ${it.data.toByteArray().joinToString("") { b -> "%02x".format(b) }}" }
            println("  ${device.deviceId} ${device.desc}: time zone ${device.configuration.timeZone}, credentials $credentials")
        }
        api.disconnect()
        driver.stop()
        exitProcess(0)
    }
}
