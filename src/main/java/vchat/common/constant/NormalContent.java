package vchat.common.constant;

/**
 * Values kept for the life of the process: the home page shown last and how many times the newbie
 * list checked for an expiring VIP.
 */
public class NormalContent {

    /** Counts the newbie list's loads; the VIP expiry notice shows on one of them. */
    public static int vipExpireCheckCount;

    private static int currentPage;

    /**
     * Index of the home page shown last; kept until the process ends.
     */
    public static void setCurrentPage(int page) {
        currentPage = page;
    }
}
