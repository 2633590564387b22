package com.evterio.access.util;

/**
 * Constants of the access library.
 */
public class PubConstant {
    /**
     * The app's package name plus ".", set by AccessInstance when it is first created.
     */
    public static String ACTION_PRE = "";

    /**
     * Broadcast telling the open continuous scanner the page's new value (extra "value").
     */
    public static String REFRESH_SCAN = "com.evterio.access.REFRESH_SCAN";
}
