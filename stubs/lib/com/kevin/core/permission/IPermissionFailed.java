/* Stand-in for the maker's in-house library com.kevin.core (not served): called by
 * PermissionManager with the permissions that were denied. */
package com.kevin.core.permission;

import java.util.List;

public interface IPermissionFailed {
    void onFailed(List<String> deniedPermissions);
}
