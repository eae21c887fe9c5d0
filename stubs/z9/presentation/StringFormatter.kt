// Stand-in for the platform that loads this driver: display names, here the same in every language.
package z9.presentation

import z9.om.dev.DevMod

class StringFormatter private constructor() {
    // IO_CONTROLLER_LAST_LOCK_INTEGRATION becomes "Io Controller Last Lock Integration".
    fun devModToStr(devMod: DevMod): String = devMod.name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::titlecase) }

    companion object {
        @JvmStatic
        fun INSTANCE(language: String?) = StringFormatter()
    }
}
