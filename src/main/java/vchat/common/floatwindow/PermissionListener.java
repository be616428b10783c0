/*
 * Callback interface with one success and one failure notification, neither carrying data.
 */
package vchat.common.floatwindow;

public interface PermissionListener {

    void onSuccess();


    void onFailure();
}
