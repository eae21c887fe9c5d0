// Stand-in for the platform that loads this driver: the communication states a controller reports.
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }

enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }

enum class CommOfflineReason { GENERIC, NETWORK, AUTHENTICATION }
