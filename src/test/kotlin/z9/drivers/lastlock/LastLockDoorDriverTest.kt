/*
 * Tests LastLockDoorDriver and the door side of LastLockDriver against LastLockFixture, which
 * supplies the server, database, controllers and running driver. The tests cover claiming,
 * renewing and releasing doors, and connecting through a controller's state. They also cover time
 * zone pushes, and credential lists computed from privileges, templates, enabled flags and expiry
 * and sent to each device. Changes are fed straight to onDbChanges and asserted right after, so
 * the tests rely on the push finishing before that call returns.
 */
package z9.drivers.lastlock

import java.text.SimpleDateFormat
import java.util.Date
import lastlock.api.CredentialOuterClass.CredentialType
import lastlock.api.CredentialOuterClass.Day
import lastlock.api.CredentialOuterClass.QuarterHour
import org.OrgOuterClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DbChange
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.apisync.DoorApiSyncDriverBase.DoorState
import z9.om.cred.Cred
import z9.om.cred.CredHolder
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType
import z9.platform.lastlock.LastLockCredTemplates
import z9.platform.lastlock.LastLockDataFormats

class LastLockDoorDriverTest {
    // What the server holds for a device: each credential's type and card number.
    private fun LastLockFixture.held(deviceId: Int) =
        server.device(deviceId)!!.credentials.credentialsList.map { it.credentialType to HidProxPreambles.decode(it.data.toByteArray())!!.cardData }.toSet()

    private fun LastLockFixture.priv(door: Door, sched: Sched? = null) = save(DoorAccessPriv().apply {
        doors.add(door)
        this.sched = sched
    })

    /**
     * unid!! makes an unsaved entity fail here. deleted defaults to false, so a change is an
     * update unless stated.
     */
    private fun LastLockFixture.change(type: SyncObjType, unid: Int?, deleted: Boolean = false) =
        driver!!.onDbChanges(listOf(DbChange(type, unid!!, deleted)))

    @Test
    fun `doors are claimed through an existing controller state and connect through an online one`() {
        LastLockFixture("device 101 Front Door").use { f ->
            val online = f.controller()
            // A controller with the wrong key goes offline, yet its state exists, so doors under
            // it can still be claimed.
            val offline = f.controller(key = "wrong")
            val driver = f.start()
            await("controllers") { f.reload(online).commState == CommState.ONLINE && f.reload(offline).commState == CommState.OFFLINE }
            await("import") { f.door("101") != null }
            val doorDriver = LastLockDoorDriver(driver)
            val door = f.door("101")!!
            val offlineDoor = f.newDoor("201", offline)
            // A door with no controller has no controller state, and claiming it returns false.
            val orphan = f.newDoor("301", null)

            assertTrue(doorDriver.claim(door, "claim"))
            assertTrue(doorDriver.claim(offlineDoor, "claim"))
            assertFalse(doorDriver.claim(orphan, "claim"))
            val doorState = DoorState(door)
            assertTrue(doorDriver.renew(doorState, "renew"))
            assertFalse(doorDriver.renew(DoorState(orphan), "renew"))
            assertTrue(doorDriver.release(doorState, "release"))
            // This is the release overload that takes a Door, and it is expected to return true
            // even for the orphan.
            assertTrue(doorDriver.release(orphan, "release"))

            doorDriver.doConnect(doorState)
            assertNotNull(doorState.api)
            assertTrue(doorState.ext is LastLockDoorStateExtension)
            // Connecting through the offline controller throws with reason GENERIC instead of
            // returning a state without an api.
            val e = assertThrows(CommOfflineReasonException::class.java) { doorDriver.doConnect(DoorState(offlineDoor)) }
            assertEquals(CommOfflineReason.GENERIC, e.commOfflineReason)
            assertNull(doorDriver.setAlarmThreshold(doorState, 30_000))

            // Deleting the controller drops its state, after which claim and renew fail for a door
            // that worked before.
            f.change(SyncObjType.DEV, online.unid, deleted = true)
            assertFalse(doorDriver.claim(door, "claim"))
            assertFalse(doorDriver.renew(doorState, "renew"))
        }
    }

    @Test
    fun `a door's time zone goes to its device on connect and again on the door's own DEV change`() {
        LastLockFixture("device 101 Front Door", "device 102 Back Door").use { f ->
            val controller = f.controller()
            // The controller's time zone is set before start. The driver sends it to every device
            // when it connects.
            f.tx { it.get(controller.javaClass, controller.unid).timeZone = "America/Chicago" }
            f.start()
            fun timeZone(deviceId: Int) = f.server.device(deviceId)!!.configuration.timeZone
            await("time zones") { timeZone(101) == "America/Chicago" && timeZone(102) == "America/Chicago" }
            // Device 102 is set directly on the server to a marker zone, so the next check proves
            // the DEV change for door 101 leaves 102 alone.
            LastLockApi("localhost", f.server.port, true, KEY).apply { connect() }
                .setConfiguration(mapOf(102 to OrgOuterClass.Configuration.newBuilder().setTimeZone("Marker/Zone").build()))

            val front = f.door("101")!!
            // The door's own time zone takes over from the controller's for its device once its
            // DEV change arrives.
            f.tx { it.get(Door::class.java, front.unid).timeZone = "Europe/Oslo" }
            f.change(SyncObjType.DEV, front.unid)
            assertEquals("Europe/Oslo", timeZone(101))
            assertEquals("Marker/Zone", timeZone(102))
        }
    }

    @Test
    fun `creds with access to the door are pushed, and every change sends the recomputed list`() {
        LastLockFixture("device 101 Front Door", "device 102 Back Door").use { f ->
            val controller = f.controller()
            val front = f.newDoor("101", controller)
            val back = f.newDoor("102", controller)
            // The stops are rounded up to the quarter hour and the first start is rounded down.
            // 08:07 is sent as 8:00 and 17:20 as 17:30, and a stop of 23:50 is sent with no end
            // hour.
            val time = SimpleDateFormat("HH:mm")
            val sched = f.save(Sched().apply {
                elements.add(SchedElement().apply { start = time.parse("08:07"); stop = time.parse("17:20"); schedDays.addAll(listOf(SchedDay.MON, SchedDay.WED)) })
                elements.add(SchedElement().apply { start = time.parse("09:00"); stop = time.parse("23:50"); schedDays.add(SchedDay.FRI) })
            })
            val always = f.priv(front)
            val scheduled = f.priv(front, sched)
            val backOnly = f.priv(back)
            val mifare = f.save(LastLockCredTemplates.MIFARE_CLASSIC(f.layout))
            val em4100 = f.save(LastLockCredTemplates.EM_4100(f.save(LastLockDataFormats.EM_4100().apply { account = f.account })))
            // Cred 401 under this hand-built template ends up absent from what is pushed.
            val noDoors = f.save(CredTemplate().apply { tag = LastLockCredTemplates.TAG_PROX_GENERIC; cardPinTemplate.dataLayout = f.layout })
            val now = System.currentTimeMillis()
            // Of the creds holding always, only 12345 and the MIFARE 333 reach device 101. The
            // disabled 402, the one with a disabled holder (403), 404 which expired an hour ago,
            // the one with no number, and the EM_4100 407 are left out.
            val alwaysCred = f.cred(12345) { privileges.add(always) }
            val scheduledCred = f.cred(222) { privileges.add(scheduled); effective = Date(now - 86_400_000); expires = Date(now + 86_400_000) }
            val mifareCred = f.cred(333, mifare) { privileges.add(always) }
            f.cred(401, noDoors) { privileges.add(always) }
            f.cred(402) { privileges.add(always); enabled = false }
            f.cred(403, holder = f.save(CredHolder().apply { enabled = false })) { privileges.add(always) }
            f.cred(404) { privileges.add(always); expires = Date(now - 3_600_000) }
            f.cred(null) { privileges.add(always) }
            val backCred = f.cred(406) { privileges.add(backOnly) }
            f.cred(407, em4100) { privileges.add(always) }
            f.start()

            val pushed = setOf(CredentialType.PROX_GENERIC to 12345L, CredentialType.PROX_GENERIC to 222L, CredentialType.MIFARE_CLASSIC to 333L)
            await("push to 101") { f.held(101) == pushed && f.held(102) == setOf(CredentialType.PROX_GENERIC to 406L) }
            val credentials = f.server.device(101)!!.credentials.credentialsList
            // Byte 4 of the 12345 card's data is 0x21, the same byte HidProxPreamblesTest pins for
            // a 32-bit encoding.
            assertEquals(0x21, credentials.first { HidProxPreambles.decode(it.data.toByteArray())!!.cardData == 12345L }.data.byteAt(4).toInt())
            val withSched = credentials.first { it.hasRangeSchedule() }
            // effective and expires are sent as Unix seconds, so a time of now minus 86 400 000 ms
            // becomes (now − 86 400 000) / 1000.
            assertEquals(((now - 86_400_000) / 1000).toInt(), withSched.startTime)
            assertEquals(((now + 86_400_000) / 1000).toInt(), withSched.endTime)
            val ranges = withSched.rangeSchedule.rangesList.sortedBy { it.startHour }
            assertEquals(listOf(8, 9), ranges.map { it.startHour })
            assertEquals(QuarterHour.Minute00, ranges[0].startQuarterHour)
            assertEquals(17, ranges[0].endHour)
            assertEquals(QuarterHour.Minute30, ranges[0].endQuarterHour)
            assertEquals(setOf(Day.Monday, Day.Wednesday), ranges[0].daysList.toSet())
            assertFalse(ranges[1].hasEndHour())
            assertEquals(listOf(Day.Friday), ranges[1].daysList)
            // Only the cred whose privilege has a schedule carries a range schedule.
            assertEquals(1, credentials.count { it.hasRangeSchedule() })

            // Giving backCred the always privilege adds card 406 to device 101 once the PRIV
            // change is fed in.
            f.tx { it.get(Cred::class.java, backCred.unid).privileges.add(it.get(DoorAccessPriv::class.java, always.unid)) }
            f.change(SyncObjType.PRIV, always.unid)
            assertEquals(pushed + (CredentialType.PROX_GENERIC to 406L), f.held(101))

            // With the schedule removed from the privilege, no credential on device 101 keeps a
            // range schedule.
            f.tx { it.get(DoorAccessPriv::class.java, scheduled.unid).sched = null }
            f.change(SyncObjType.PRIV, scheduled.unid)
            assertFalse(f.server.device(101)!!.credentials.credentialsList.any { it.hasRangeSchedule() })

            f.tx { it.get(Cred::class.java, alwaysCred.unid).privileges.clear() }
            f.change(SyncObjType.PRIV, always.unid)
            f.tx { it.delete(it.get(Cred::class.java, mifareCred.unid)) }
            f.change(SyncObjType.CRED, mifareCred.unid, deleted = true)
            // Clearing alwaysCred's privileges and deleting the MIFARE cred leaves only 222 and
            // 406.
            assertEquals(setOf(CredentialType.PROX_GENERIC to 222L, CredentialType.PROX_GENERIC to 406L), f.held(101))

            // Disabling only the holder, through a CRED_HOLDER change, is enough to drop 222.
            f.tx { it.get(CredHolder::class.java, scheduledCred.credHolder!!.unid).enabled = false }
            f.change(SyncObjType.CRED_HOLDER, scheduledCred.credHolder!!.unid)
            assertEquals(setOf(CredentialType.PROX_GENERIC to 406L), f.held(101))
        }
    }

    @Test
    fun `a door resync sends the list again, and a door without a numeric externalId is only warned about`() {
        LastLockFixture("device 101 Front Door").use { f ->
            val controller = f.controller()
            val front = f.newDoor("101", controller)
            f.cred(12345) { privileges.add(f.priv(front)) }
            val driver = f.start()
            await("push") { f.held(101).size == 1 }
            // The list is emptied directly on the server, so only the resync below can bring card
            // 12345 back.
            LastLockApi("localhost", f.server.port, true, KEY).apply { connect() }.assign(101, emptyList())
            assertEquals(0, f.held(101).size)

            val session = f.db.openSession()
            try {
                driver.doorResync_singleDev(SessionHolder(session), front)
                assertEquals(setOf(CredentialType.PROX_GENERIC to 12345L), f.held(101))
                val odd = f.newDoor("front", controller)
                // The resync for a door with externalId "front" is retried until it returns
                // without throwing, and device 101's list must be unchanged afterwards.
                await("resync of a door without a numeric externalId") { runCatching { driver.doorResync_singleDev(SessionHolder(session), odd) }.isSuccess }
                assertEquals(setOf(CredentialType.PROX_GENERIC to 12345L), f.held(101))
            } finally {
                f.db.closeSession(session)
            }
        }
    }
}
