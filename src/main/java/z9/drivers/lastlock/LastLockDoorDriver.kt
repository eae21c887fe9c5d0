package z9.drivers.lastlock

import org.apache.logging.log4j.Logger
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(LastLockDoorDriver::class.java, "z9.drivers.lastlock", "LastLockDoorDriver")

@NoObfuscate(reason = NoObfuscateReason.SPRING_BEAN)
@FeatureMetadata(
  feature = Feature.DEV_LAST_LOCK_LOCK,
  canHaveInstances = false
)
/**
 * Doors need no per-door state, so every door gets an empty extension.
 */
class LastLockDoorDriver :
    DoorDriver {
  override fun createStateExtension(): IoDriverDoorStateExtension {
    return LastLockDoorStateExtension()
  }

  // Returning null sends no console request, so the alarm threshold is ignored.
  override fun setAlarmThreshold(door: DoorState?, alarmThresholdMs: Int): ConsoleRequest? {
    return null
  }
}
