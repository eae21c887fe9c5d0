/*
 * Builds a new, unsaved Controller for a Last Lock integration from creation-template parameters.
 * The nested Factory supplies default parameters and wraps the parameters and data layouts into
 * this class. generateData accepts only the integration-controller template type. It
 * license-checks the account, fills the controller from the parameters, sets its fixed mod, use
 * and subtype, and links it to the parent device, node and account. It then defaults the timezone
 * and DST, makes the name unique, and returns the controller in a one-element result for the
 * caller to save.
 */
package z9.platform.lastlock

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.presentation.StringFormatter

@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_LAST_LOCK(nodeId: Long?, language: String?, devCreationTemplateParams: DevCreationTemplateParams,
                                        private val dataLayouts: List<DataLayout>)
  : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

  class Factory : DevCreationTemplateDataFactory {
    override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
      val result = DevCreationTemplateParams(type)
      // LastLockDriver.doConnect reads the API key from the controller password and goes offline
      // with AUTHENTICATION when it is blank.
      result.authenticationType = DevAuthenticationType.API_KEY
      return result
    }

    override fun createTemplateData(nodeId: Long, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>):
        DevCreationTemplateData {
      return DevCreationTemplateData_LAST_LOCK(nodeId, language, devCreationTemplateParams, dataLayouts)
    }
  }

  override fun generateData(
    session: Session, node: Node, parentDev: Dev, account: Account?
  ): DevCreationTemplateDataResult {
    // Any other template type throws, so this template never creates doors;
    // LastLockDriver.importRemoteDevices creates them from remote devices instead.
    return if (devCreationTemplateParams.type == DevCreationTemplateType.IO_CONTROLLER_LAST_LOCK_INTEGRATION) {
      generateData_Controller(session, node, parentDev, account)
    } else {
      throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: " + devCreationTemplateParams.type)
    }
  }

  private fun generateData_Controller(
    session: Session, node: Node, parentDev: Dev, account: Account?
  ): DevCreationTemplateDataResult {
    // The license check runs before anything is built, so an unlicensed account gets no
    // controller.
    LicenseFacade.verifyDevPlatform(DevPlatform.LAST_LOCK, account)
    val stringFormatter = StringFormatter.INSTANCE(language)
    // result
    val result =
      mutableListOf<Dev>()

    val devNamer = DevNamer(session)

    val cParent =
      Controller()
    cParent.devConfig.devCreationTemplateType = devCreationTemplateParams.type
    // applyTo runs before the defaults below, so a name, timezone or DST flag already set from the
    // parameters is kept; the null checks only fill gaps.
    devCreationTemplateParams.applyTo(cParent, session)
    cParent.enabled = true
    cParent.devMod = DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION
    // name
    if (cParent.name == null) cParent.name = stringFormatter.devModToStr(cParent.devMod)
    cParent.devSubType = cParent.devMod.devSubType
    cParent.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
    cParent.devUse = DevUse.IO_CONTROLLER_SECONDARY
    // controller conn platform
    cParent.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
    // relationship to parent device
    cParent.physicalParent = parentDev
    // relationship to account or node
    cParent.node = node
    cParent.account = account
    // timezone default
    if (cParent.timeZone == null) {
      // With no timezone from the parameters, the JVM default zone id is resolved through
      // DbFacade.getTimeZone and mapped to a controller-preferred id.
      cParent.timeZone =
        SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
          DbFacade.getTimeZone(
            cParent, DateTimeZone.getDefault().id
          )
        )
    }
    // dst default
    if (cParent.ignoreDaylightSavings == null) cParent.ignoreDaylightSavings = false

    cParent.controllerConfig.language = language
    // The daemon dials out instead: LastLockDriver.doConnect connects to the host and port parsed
    // from the controller address.
    cParent.controllerConfig.devInitiatesConnection =
      false

    // =========== name uniqueness
    UniqueNameHelper.ensureNameUnique_Dev(cParent, session)
    // Uniqueness is checked against the session before the controller is returned unsaved.
    result.add(cParent)

    // not saved here

    return DevCreationTemplateDataResult(result)
  }

  companion object {
    private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_LAST_LOCK::class.java)
  }
}
