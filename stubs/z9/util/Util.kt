// Stand-in for the platform that loads this driver: its small logging and null-safety helpers.
package z9.util

import java.util.Calendar
import java.util.Date
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.om.Persistent

object UnobfuscatedLoggerFactory {
    @JvmStatic
    fun getLogger(cls: Class<*>, packageName: String, simpleName: String): Logger = LogManager.getLogger("$packageName.$simpleName")
}

object Logging {
    @JvmStatic
    fun toRefString(obj: Any?): String =
        if (obj is Persistent) "${obj.javaClass.simpleName.substringBefore('$')}#${obj.unid}" else obj.toString()

    // The message for a log line below error level; no message gives "".
    @JvmStatic
    fun deEscalate(message: String?): String = message ?: ""
}

object NullSafe {
    @JvmStatic
    fun isNullOrBlank(s: String?): Boolean = s == null || s.isBlank()

    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b
}

object Dates {
    @JvmStatic
    fun extractHours(date: Date): Int = calendar(date).get(Calendar.HOUR_OF_DAY)

    @JvmStatic
    fun extractMinutes(date: Date): Int = calendar(date).get(Calendar.MINUTE)

    private fun calendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }
}
