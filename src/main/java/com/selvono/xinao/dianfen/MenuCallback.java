package com.selvono.xinao.dianfen;

/**
 * Tells the opener of a menu which entry was picked.
 */
public interface MenuCallback {
    void onMenuResult(int viewId);
}
