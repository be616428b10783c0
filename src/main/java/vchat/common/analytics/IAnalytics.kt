package vchat.common.analytics

/**
 * The account side of analytics: whether a user is signed in to it, and signing one in.
 */
interface IAnalytics {
    fun isLoggedIn(): Boolean

    /**
     * Signs in the user with this uid to analytics.
     */
    fun login(uid: Long)
}
