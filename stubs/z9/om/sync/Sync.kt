// Stand-in for the platform that loads this driver: what a driver syncs to its hardware.
package z9.om.sync

enum class SyncObjType { DEV, CRED, CRED_HOLDER, PRIV }

enum class SyncObjSubType { DEV_DOOR, CRED_DOOR, PRIV_DOOR, DATA_FORMAT_BINARY, DATA_LAYOUT_BASIC }

// One object of a sync pass, at the version the database holds now.
class SyncStateElement(val objUnid: Int, val objVersion: Int)
