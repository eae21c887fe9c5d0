package z9.drivers.lastlock

import z9.drivers.apisync.ApiSyncPollEvtsIterator

class LastLockPollEvtsIterator : ApiSyncPollEvtsIterator {

  /**
   * Null until a poll has returned a server time.
   */
  var lastPollServerTime: Int? = null

  /** field used to determine whether we are in catchup mode and which times to request next for catchup */
  var catchupServerTimeAfter: Int? = null

  /** true while a catchup is in progress; reported by [hasMore] */
  var catchupActive: Boolean = false

  /**
   * The poll loop keeps requesting only while a catchup is running; normal polling reports no more
   * pages.
   */
  override fun hasMore(): Boolean {
    return catchupActive
  }
}
