package com.selvono.xinao.dianfen.entity;

/**
 * An element of the user's frequently used functions ("userfuncs" of the login answer). The
 * workbench (HomeFragment) finds the function of the same fid among its modules.
 */
public class UsageFunc {
    private String fid;

    public String getFid() {
        return fid;
    }
}
