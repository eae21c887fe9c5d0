// Stand-in for the platform that loads this driver: what a sync pass must do with one object.
package z9.drivers.sync

enum class SyncActionType { INSERT, UPDATE, NO_CHANGE, DELETE }
