package vchat.common.report

import android.content.Context
import com.kevin.core.utils.LogUtil

/*
 * Reports for Firebase Analytics, which is remote and not reached from here: each report is written
 * to the log.
 */

/** A completed purchase: amount paid, order and product. */
fun reportPurchase(context: Context, price: Double, orderId: String?, productId: Any?, productName: String?) {
    // Only the package name is read from context. Null ids and names print as "null".
    LogUtil.info("firebase_report", "purchase $orderId $productId $productName $price (${context.packageName})")
}

/** An order created before paying. */
fun reportCreateOrder(context: Context, price: Double, orderId: String?, productId: Any?, productName: String?) {
    LogUtil.info("firebase_report", "order $orderId $productId $productName $price (${context.packageName})")
}

/** An order opened for a purchase, reported to AppsFlyer. */
fun payAppsFlyerEvent(context: Context, price: Double, orderId: String?, productId: Any?, productName: String?) {
    // Logged under its own tag, separate from the Firebase lines.
    LogUtil.info("appsflyer_report", "pay $orderId $productId $productName $price (${context.packageName})")
}
