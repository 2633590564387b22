/*
 * Lazily creates one shared NetworkInstance on the first getInstance call. It also holds a static
 * progress dialog icon resource id, which stays 0 until the setter writes it.
 */
package com.evterio.network;

public class NetworkInstance {
    private static NetworkInstance instance;
    /**
     * 进度条图标
     */
    public static int progressDialogIcon ;

    public static NetworkInstance getInstance() {
        if (instance == null) {
            instance = new NetworkInstance();
        }
        return instance;
    }

    /**
     * 设置progressDialogIcon
     * @param progressDialogIcon
     */
    public static void setProgressDilaogIcon(int  progressDialogIcon) {
        NetworkInstance.progressDialogIcon = progressDialogIcon;
    }
}
