package z9.drivers.lastlock

import java.util.Properties
import org.apache.logging.log4j.Logger
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Node
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(LastLockDriver::class.java, "z9.drivers.lastlock", "LastLockDriver")

/**
 * Stream reconnect, event poll and device state poll all use 300000 ms.
 */
const val STREAM_RECONNECT_INTERVAL = 5 * 60 * 1000 // 5 minutes
const val EVT_POLL_INTERVAL = 5 * 60 * 1000
const val DEV_STATE_POLL_INTERVAL = 5 * 60 * 1000
private const val USE_DEVICE_STREAMING = true
private const val AUDIT_STREAM_RECONNECT_BACKUP_SECS = 2
private const val CATCHUP_BACKUP_SECS = 60
private const val STREAM_RECONNECT_DELAY_SECS = 5
/**
 * 15 * 60 * 1000 = 900000 ms; kept as Long so it can be compared with millisecond timestamps.
 */
private const val AUDIT_STREAM_STALE_TIMEOUT_MS = 15 * 60 * 1000L // 15 minutes
/**
 * Only deletion is enabled for local doors that have no remote counterpart.
 */
private const val DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = false
private const val DELETE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = true


@NoObfuscate(reason = NoObfuscateReason.SPRING_BEAN)
@FeatureMetadata(
  feature = Feature.DEV_LAST_LOCK_CONTROLLER,
  canHaveInstances = false)
/**
 * The controller state type is used for the stream fields, while createStateExtension returns the
 * generic type.
 */
class LastLockDriver : ApiSyncDriver<LastLockDriverSettings, LastLockControllerStateExtension, IoDriverControllerStateExtension, LastLockPollEvtsIterator>(
  LastLockDriverSettings::class.java,
  ::LastLockControllerStateExtension,
  "LastLock Controller",
  "description of LastLock Controller",
  "LastLock Controller", // charLcdTxt,
  setOf(DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION),
  EVT_POLL_INTERVAL,
  DEV_STATE_POLL_INTERVAL) {

  public override fun onStart(sessionCtx: AcSessionContext, controllerDev: Dev, driverProperties: Properties?) {
    // The cast throws ClassCastException if controllerDev is not a Controller.
    controllerDev as Controller
    // stub
  }

  public override fun createIteratorExtension(): LastLockPollEvtsIterator? {
    return LastLockPollEvtsIterator()
  }

  public override fun processPollEvts(iterator: LastLockPollEvtsIterator, controllerStateExtension: IoDriverControllerStateExtension, resp: ApiSyncPollEvtsResponse?) {
    // stub
  }

  /**
   * @param catchup True if we are just now catching back up; used for special handling of stateless events
   * @return true if processing of this event caused a state change of relevance (including any out of band
   * communication to the panels) and false otherwise (examples might be logout responses, etc)
   */
  override fun processEventFromAnyPoll(sessionCtx: Sess, node: Node, controllerDev: Controller, controllerStateExtension: IoDriverControllerStateExtension, evt: ZEvent, catchup: Boolean): Boolean {
    // stub
    return false
  }

  /**
   * Calling this always throws NotImplementedError.
   */
  public override fun processPollReqs(iterator: LastLockPollEvtsIterator): ApiSyncPollEvtsRequest {
    TODO()
  }

  override fun createStateExtension(): IoDriverControllerStateExtension? {
    return IoDriverControllerStateExtension()
  }

  companion object {
    // ===================================================================================================== //
    // ============================= LastLock-specific methods ==================================== //
    // ===================================================================================================== //

    fun createLastLockIterator(systemRawConfig: String): LastLockPollEvtsIterator {
      // systemRawConfig is not read, so every iterator starts with no catchup and no poll time.
      val iterator = LastLockPollEvtsIterator()
      return iterator
    }

  } // companion
}
