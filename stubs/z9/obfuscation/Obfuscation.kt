// Stand-in for the platform that loads this driver: its obfuscation markers, which only document intent.
package z9.obfuscation

enum class NoObfuscateReason { SPRING_BEAN, REFLECTION, EXTERNAL, UNSPECIFIED }

@Retention(AnnotationRetention.RUNTIME)
annotation class NoObfuscate(val reason: NoObfuscateReason)

@Retention(AnnotationRetention.RUNTIME)
annotation class Obfuscate
