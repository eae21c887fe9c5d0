// Stand-in for the platform that loads this driver: time zone ids as controllers prefer them.
package z9.drivers.spcore

import org.joda.time.DateTimeZone

object SpCoreDriverHelper {
    // Canonical ids, e.g. "US/Eastern" becomes "America/New_York".
    @JvmStatic
    fun mapTimeZoneIdToControllerPreferred(timeZoneId: String): String = DateTimeZone.forID(timeZoneId).id
}
