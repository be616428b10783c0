package vchat.common.report;

import com.kevin.core.utils.LogUtil;

/**
 * Attribution reports (the Branch service, which is remote and not reached from here): each report
 * is written to the log.
 */
public class BranchReport {

    /**
     * Created with the class, so getInstance never returns null.
     */
    private static final BranchReport instance = new BranchReport();

    public static BranchReport getInstance() {
        return instance;
    }

    public void report() {
        LogUtil.info("branch_report", "open");
    }

    public void reportLogin() {
        LogUtil.info("branch_report", "login");
    }

    public void reportOrder(Object price, Object orderId, Object productId, Object name) {
        // The arguments are concatenated as they are, so a null prints as "null".
        LogUtil.info("branch_report", "order " + orderId + " " + productId + " " + name + " " + price);
    }

    public void reportPurchase(Object price, Object orderId, Object productId, Object name) {
        LogUtil.info("branch_report", "purchase " + orderId + " " + productId + " " + name + " " + price);
    }
}
