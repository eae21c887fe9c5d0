package z9.drivers.lastlock

class LastLockControllerStateExtension {
  // ==== audit stream state management ==== //
  var lastAuditServerTime: Int? = null
  // time of the last activity seen on the audit stream
  var lastAuditStreamActivity: Long = 0L
  /**
   * Null until an audit stream is open; there is no matching timestamp for device streams here.
   */
  var auditStreamHandle: AuditStreamHandle? = null

  // ==== device update stream state management ==== //
  var deviceSummariesStreamHandle: DeviceStreamHandle? = null
  /**
   * Null means no device has been seen yet on the summaries stream.
   */
  var lastDeviceCreatedAt: Long? = null
  var deviceUpdatesStreamHandle: DeviceStreamHandle? = null
  var lastDeviceUpdatedAt: Long? = null
}
