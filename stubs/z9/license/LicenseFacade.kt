// Stand-in for the platform's licence check. No licence can be had here, so it always refuses.
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

object LicenseFacade {
    @JvmStatic
    fun verifyDevPlatform(devPlatform: DevPlatform, account: Account?) {
        throw SecurityException("Not licensed for $devPlatform")
    }
}
