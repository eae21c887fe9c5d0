// Stand-in for the platform that loads this driver: marks validation on this thread as running without a user.
package z9.validation

object HeadlessValidationMgr {
    private val headless = ThreadLocal.withInitial { false }

    @JvmStatic
    fun setHeadless(value: Boolean) = headless.set(value)
}
