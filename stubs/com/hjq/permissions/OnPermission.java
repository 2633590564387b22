/* Stand-in for the XXPermissions library (com.hjq.permissions, its pre-10 API), which is not served: the answer to a permission request. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    /** Some or all of the requested permissions are granted; isAll tells whether all are. */
    void hasPermission(List<String> granted, boolean isAll);

    /** Some permissions were refused; never is true when one was refused for good. */
    void noPermission(List<String> denied, boolean never);
}
