// Stand-in for the platform that loads this driver: what a user asks for when creating devices from a template.
package z9.om.api

import org.hibernate.Session
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType

enum class DevCreationTemplateType { IO_CONTROLLER_LAST_LOCK_INTEGRATION, NONE }

class DevCreationTemplateParams(val type: DevCreationTemplateType) {
    var authenticationType: DevAuthenticationType? = null
    var name: String? = null
    var timeZone: String? = null

    // Copies what the user gave onto the new device; the template fills in the rest.
    fun applyTo(dev: Dev, session: Session) {
        name?.let { dev.name = it }
        timeZone?.let { dev.timeZone = it }
    }
}
