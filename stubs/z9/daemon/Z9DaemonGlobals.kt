// Stand-in for the platform that loads this driver: what the daemon hands every driver when it runs it.
package z9.daemon

import z9.db.DbFacade

class Z9DaemonGlobals(val dbFacade: DbFacade, val daemonConfig: DaemonConfig = DaemonConfig())

class DaemonConfig(val lastLockDriverConfig: LastLockDriverConfig = LastLockDriverConfig())

class LastLockDriverConfig(val numExecutorThreads: Int? = null)
