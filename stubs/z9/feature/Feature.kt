// Stand-in for the platform that loads this driver: the features a driver class declares.
package z9.feature

enum class Feature { DEV_LAST_LOCK_CONTROLLER, DEV_LAST_LOCK_LOCK }

@Retention(AnnotationRetention.RUNTIME)
annotation class FeatureMetadata(val feature: Feature, val canHaveInstances: Boolean)
