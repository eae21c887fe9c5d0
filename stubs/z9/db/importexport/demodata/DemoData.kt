// Stand-in for the platform that loads this driver: how it creates devices from a creation template.
package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev

abstract class DevCreationTemplateData(val nodeId: Long?, val language: String?, val devCreationTemplateParams: DevCreationTemplateParams) {
    // Builds the devices of the template; the caller saves them.
    abstract fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult
}

interface DevCreationTemplateDataFactory {
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams

    fun createTemplateData(nodeId: Long, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>): DevCreationTemplateData
}

class DevCreationTemplateDataResult(val devs: List<Dev>)

class DevNamer(val session: Session)
