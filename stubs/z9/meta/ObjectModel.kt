// Stand-in for the platform that loads this driver: casts that see through Hibernate proxies.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    @JvmStatic
    fun <T> proxySafeCast(obj: Any?, cls: Class<T>): T = cls.cast(Hibernate.unproxy(obj))
}
