package vchat.common.analytics

/**
 * Names an activity's page for analytics; ignoreAuto leaves it out of the automatic page tracking.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IPage(val name: String = "", val ignoreAuto: Boolean = false)
