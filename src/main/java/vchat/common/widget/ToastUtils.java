package vchat.common.widget;

/**
 * Short toasts for a text or a string resource.
 */
public class ToastUtils {

    /**
     * A text to show; a number must be passed as a String, since an int picks the resource
     * overload.
     */
    public static void show(String text) {
        CommonToast.show(text);
    }

    /**
     * resId is a string resource id, not a number to print.
     */
    public static void show(int resId) {
        CommonToast.showRes(resId);
    }
}
