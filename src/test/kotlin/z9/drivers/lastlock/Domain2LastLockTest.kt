/*
 * Tests Domain2LastLock's mapping on hand-built domain objects, with no database or server. A
 * device summary is applied to a door to check the external id and site time zone it writes. The
 * tests also check which objects count as LastLock doors, and that a non-LastLock door and a
 * multi-level schedule are refused with SkipDomainObjectException.
 */
package z9.drivers.lastlock

import java.util.Date
import org.OrgOuterClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.om.Site
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement

class Domain2LastLockTest {
    private val domain2LastLock = Domain2LastLock("[test] ")

    private fun lastLockDoor() = Door().apply {
        devPlatform = DevPlatform.LAST_LOCK
        // The door gets a Site so the summary's time zone has somewhere to be written.
        site = Site()
    }

    @Test
    fun `a device summary backfills the door's external id and its site's time zone`() {
        val door = lastLockDoor()
        val summary = OrgOuterClass.DeviceSummary.newBuilder().setDeviceId(101).setDesc("Front")
            .setConfiguration(OrgOuterClass.Configuration.newBuilder().setTimeZone("Europe/Paris")).build()
        domain2LastLock.updateDoorFromDeviceSummary(door, summary)
        // The numeric device id 101 is stored as the string "101".
        assertEquals("101", door.externalId)
        assertEquals("Europe/Paris", door.site!!.timeZone)
        assertTrue(domain2LastLock.isLastLockDoor(door))

        val notLastLock = Door()
        assertFalse(domain2LastLock.isLastLockDoor(notLastLock))
        // A Controller with the LAST_LOCK platform still does not count, so the check needs both
        // the Door type and the platform.
        assertFalse(domain2LastLock.isLastLockDoor(Controller().apply { devPlatform = DevPlatform.LAST_LOCK }))
        assertThrows(SkipDomainObjectException::class.java) { domain2LastLock.updateDoorFromDeviceSummary(notLastLock, summary) }
    }

    @Test
    fun `a multi-level schedule is refused`() {
        // The single element is otherwise ordinary, one hour on Monday, so the refusal is due to
        // multiLevel alone.
        val sched = Sched().apply {
            multiLevel = true
            elements.add(SchedElement().apply {
                start = Date(0)
                stop = Date(3_600_000)
                schedDays.add(SchedDay.MON)
            })
        }
        assertThrows(SkipDomainObjectException::class.java) { domain2LastLock.toRangeSchedule(sched) }
    }
}
