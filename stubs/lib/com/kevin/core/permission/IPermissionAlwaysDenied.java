/* Stand-in for the maker's in-house library com.kevin.core (not served): called by
 * PermissionManager when a permission is denied for good ("don't ask again"); returning true
 * means the caller handled it, false lets IPermissionFailed hear of it as well. */
package com.kevin.core.permission;

public interface IPermissionAlwaysDenied {
    boolean onAlwaysDenied();
}
