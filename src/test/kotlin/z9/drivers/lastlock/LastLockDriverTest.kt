/*
 * Tests LastLockDriver end to end through LastLockFixture. It checks controller online state and
 * offline reasons, and the import of server devices as doors. It follows devices added and removed
 * through the device streams, including after a server restart. It also checks audits turned into
 * events, caught up from before the newest stored event and then streamed, the replacement of a
 * stale audit stream, and stream cancellation when a controller is removed or the driver stops.
 */
package z9.drivers.lastlock

import java.math.BigInteger
import java.net.ServerSocket
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DbChange
import z9.om.Account
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sync.SyncObjType

/**
 * The output is lowercase hex with two digits per byte, the form in which the server's audit
 * commands take card data.
 */
fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

class LastLockDriverTest {
    @Test
    fun `controllers go online or stay offline with the reason the driver computes`() {
        LastLockFixture("device 101 Front Door").use { f ->
            val freePort = ServerSocket(0).use { it.localPort }
            val portInAddress = f.controller(address = "localhost:${f.server.port}", port = null)
            // With both set, the separate port field wins over the port in the address, since this
            // controller still comes online.
            val separatePortWins = f.controller(address = "localhost:$freePort", port = f.server.port)
            // An empty key gives the same AUTHENTICATION reason as a wrong one.
            val noKey = f.controller(key = "")
            val wrongKey = f.controller(key = "wrong")
            val nothingListening = f.controller(port = freePort)
            f.start()
            val all = listOf(portInAddress, separatePortWins, noKey, wrongKey, nothingListening)
            await("every controller to report") { all.all { f.reload(it).commState != null } }

            for (online in listOf(portInAddress, separatePortWins)) {
                assertEquals(CommState.ONLINE, f.reload(online).commState)
                assertEquals(CommEncryptionState.UNENCRYPTED, f.reload(online).commEncryptionState)
            }
            val onlineEvts = f.query("from Evt where evtCode = 'CONTROLLER_ONLINE'", Evt::class.java)
            assertEquals(setOf(portInAddress.unid, separatePortWins.unid), onlineEvts.map { it.evtControllerRef!!.unid }.toSet())
            for ((offline, reason) in listOf(noKey to CommOfflineReason.AUTHENTICATION, wrongKey to CommOfflineReason.AUTHENTICATION,
                    nothingListening to CommOfflineReason.NETWORK)) {
                assertEquals(CommState.OFFLINE, f.reload(offline).commState)
                assertEquals(reason, f.reload(offline).commOfflineReason)
            }

            val driver = f.driver!!
            val encrypted = f.controller(encrypted = true)
            // reportOnline is called directly on a state built for an encrypted controller, with
            // no connection, and it records ENCRYPTED.
            driver.reportOnline(driver.ControllerState(encrypted))
            assertEquals(CommEncryptionState.ENCRYPTED, f.reload(encrypted).commEncryptionState)
        }
    }

    @Test
    fun `devices are imported as doors of the controller's account`() {
        LastLockFixture("device 101 Front Door", "device 102").use { f ->
            val controller = f.controller()
            // The existing door 101 with the wrong devMod is reused, keeping its unid, and its
            // devMod is changed to DOOR_LAST_LOCK.
            val wrongDevMod = f.newDoor("101", controller, DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION)
            // Door 102 belongs to another account, so a new door is created for device 102 instead
            // of reusing it.
            val otherAccountsDoor = f.newDoor("102", null, account = f.save(Account()))
            // Door 999 has no device on the server, and it ends up absent from the doors the
            // fixture lists.
            f.newDoor("999", controller)
            f.start()
            await("import") { f.doors().map { it.externalId }.toSet() == setOf("101", "102") && f.door("101")!!.devMod == DevMod.DOOR_LAST_LOCK }

            assertEquals(wrongDevMod.unid, f.door("101")!!.unid)
            val imported = f.door("102")!!
            assertNotEquals(otherAccountsDoor.unid, imported.unid)
            // Device 102 has no description, so the imported door is named "Last Lock 102".
            assertEquals("Last Lock 102", imported.name)
            assertEquals(DevMod.DOOR_LAST_LOCK, imported.devMod)
            assertEquals(DevPlatform.LAST_LOCK, imported.devPlatform)
            assertEquals(f.account.unid, imported.account!!.unid)
            assertEquals(controller.unid, imported.physicalParent!!.unid)
            assertEquals("CARD_ONLY", imported.doorConfig.defaultDoorMode)
        }
    }

    @Test
    fun `devices added or removed on the server follow through the device streams`() {
        LastLockFixture("device 101 Front Door", "device 102 Back Door").use { f ->
            f.controller()
            f.start()
            await("import") { f.doors().size == 2 }
            f.server.apply("device 103 Side Door")
            await("door 103") { f.door("103")?.name == "Side Door" }
            val priv = f.save(DoorAccessPriv().apply { doors = mutableSetOf(f.door("101")!!, f.door("102")!!) })
            f.server.apply("audit b-1 102 LowBattery")
            await("event on door 102") { f.evts().any { it.externalId == "b-1" } }
            f.server.apply("remove 102")
            // Removing device 102 takes the door out of the privilege and clears it from the
            // event, as the two checks below show.
            await("door 102 to go") { f.door("102") == null }
            assertEquals(setOf("101"), f.tx { s -> s.get(DoorAccessPriv::class.java, priv.unid).doors.map { it.externalId }.toSet() })
            assertNull(f.evts().single { it.externalId == "b-1" }.dev)

            // After the server restarts, the driver's device streams reconnect and pick up device
            // 104.
            f.restartServer()
            f.server.apply("device 104 Gate")
            await("door 104 through restarted streams") { f.door("104")?.name == "Gate" }
        }
    }

    @Test
    fun `audits become events, caught up from before the newest stored event and then streamed`() {
        // t0 is now in Unix seconds minus 1000, and the stored event below sits at t0.
        val t0 = (System.currentTimeMillis() / 1000 - 1000).toInt()
        val card = hex(HidProxPreambles.encodeProxGeneric(12345, 32))
        val unknownCard = hex(HidProxPreambles.encodeProxGeneric(999, 32))
        LastLockFixture(
            "device 101 Front Door",
            "audit too-old 101 Unlock $card @${t0 - 100}",
            "audit a-1 101 Unlock $card @${t0 - 30}",
            "audit a-2 101 UnauthorizedUser $unknownCard @${t0 - 20}",
            "audit a-3 101 InvalidCredential abcd @${t0 - 10}",
            "audit a-4 555 Unlock @${t0 - 5}",
        ).use { f ->
            val controller = f.controller()
            // Catch-up starts before this newest stored event: a-1 at t0−30 is imported but
            // too-old at t0−100 is not.
            f.save(Evt().apply { externalId = "stored"; hwTime = Date(t0 * 1000L); evtControllerRef = controller; evtCode = EvtCode.EXTERNAL })
            val cred = f.cred(12345)
            f.start()
            // Five events are expected: the stored one, two from a-1, a-2 and a-3. a-4 names
            // device 555, which is unknown, and yields none.
            await("catchup") { f.evts().size == 5 }

            val evts = f.evts().associateBy { it.externalId }
            // The Unlock with a known card becomes two events, access granted and door unlocked,
            // stored as a1_0 and a1_1.
            assertEquals(setOf("a1_0", "a1_1", "a-2", "a-3", "stored"), evts.keys)
            assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evts["a1_0"]!!.evtCode)
            assertEquals(EvtCode.DOOR_UNLOCKED, evts["a1_1"]!!.evtCode)
            for (id in listOf("a1_0", "a1_1")) {
                assertEquals(cred.unid, evts[id]!!.cred!!.unid)
                assertEquals(cred.credHolder!!.unid, evts[id]!!.credHolder!!.unid)
                assertEquals(setOf(EvtModifier.USED_CARD), evts[id]!!.modifiers)
                assertEquals(Date((t0 - 30) * 1000L), Date(evts[id]!!.hwTime!!.time))
                assertEquals(controller.unid, evts[id]!!.evtControllerRef!!.unid)
                assertEquals("101", evts[id]!!.dev!!.externalId)
            }
            assertEquals(EvtCode.DOOR_ACCESS_DENIED, evts["a-2"]!!.evtCode)
            assertEquals(EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM, evts["a-2"]!!.evtSubCode)
            assertNull(evts["a-2"]!!.cred)
            assertEquals(BigInteger.valueOf(999), evts["a-2"]!!.evtCredRef!!.credNum)
            assertEquals(EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT, evts["a-3"]!!.evtSubCode)
            // "abcd" fits no known card format, so the raw bits are kept as text: 0xab is 10101011
            // and 0xcd is 11001101.
            assertEquals("16 bits: 1010101111001101", evts["a-3"]!!.data)

            f.server.apply("audit live-1 101 LowBattery")
            await("streamed audit") { f.evts().any { it.externalId == "live-1" } }
            f.server.apply("audit live-1 101 LowBattery")
            f.server.apply("audit live-2 101 CriticalBattery")
            await("second streamed audit") { f.evts().any { it.externalId == "live-2" } }
            // The repeated live-1 audit does not create a second event.
            assertEquals(1, f.evts().count { it.externalId == "live-1" })
            assertEquals(EvtCode.BATTERY_LOW, f.evts().first { it.externalId == "live-1" }.evtCode)

            val ext = f.driver!!.findControllerStateByUnid(controller.unid!!)!!.ext!!
            val stale = ext.auditStreamHandle!!
            // Backdating the last activity by 16 minutes is enough for the driver to cancel the
            // audit stream and open a new one.
            ext.lastAuditStreamActivity = System.currentTimeMillis() - 16 * 60 * 1000
            await("stale stream to be replaced") { stale.isCancelled() && ext.auditStreamHandle.let { it != null && it !== stale } }
            f.server.apply("audit live-3 101 DeadBattery")
            await("audit on the new stream") { f.evts().any { it.externalId == "live-3" } }
        }
    }

    @Test
    fun `removing the controller or stopping the driver cancels its streams`() {
        LastLockFixture("device 101 Front Door").use { f ->
            val removed = f.controller()
            val kept = f.controller(address = "localhost:${f.server.port}", port = null)
            val driver = f.start()
            fun streams(controller: Controller): List<() -> Boolean> {
                await("streams of ${controller.unid}") {
                    driver.findControllerStateByUnid(controller.unid!!)?.ext?.let {
                        it.auditStreamHandle != null && it.deviceSummariesStreamHandle != null && it.deviceUpdatesStreamHandle != null
                    } == true
                }
                val ext = driver.findControllerStateByUnid(controller.unid!!)!!.ext!!
                val handles = listOf(ext.auditStreamHandle!!::isCancelled, ext.deviceSummariesStreamHandle!!::isCancelled, ext.deviceUpdatesStreamHandle!!::isCancelled)
                assertFalse(handles.any { it() })
                return handles
            }
            val removedStreams = streams(removed)
            val keptStreams = streams(kept)
            // Disabling one controller and feeding its DEV change cancels all three of its streams
            // and drops its state, while the other controller's streams stay open until stop.
            f.tx { (it.get(Controller::class.java, removed.unid)).enabled = false }
            driver.onDbChanges(listOf(DbChange(SyncObjType.DEV, removed.unid!!)))
            assertTrue(removedStreams.all { it() })
            assertNull(driver.findControllerStateByUnid(removed.unid!!))
            assertFalse(keptStreams.any { it() })
            driver.stop()
            assertTrue(keptStreams.all { it() })
        }
    }
}
