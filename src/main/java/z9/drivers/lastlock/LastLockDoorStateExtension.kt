package z9.drivers.lastlock

import z9.drivers.IoDriverDoorStateExtension

// This class left empty on purpose.
class LastLockDoorStateExtension : IoDriverDoorStateExtension
