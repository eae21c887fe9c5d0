package z9.drivers.lastlock

// This class left empty on purpose.
class LastLockDoorStateExtension
