/* Stand-in for the maker's in-house library com.kevin.core (not served): called by
 * PermissionManager when every requested permission is granted. */
package com.kevin.core.permission;

public interface IPermissionSuccess {
    void onSuccess();
}
