/*
 * One remembered login: the name, the password and whether the password is to be kept, all fixed
 * by the constructor.
 */
package com.selvono.xinao.dianfen.entity;

/**
 * An account saved on the login screen.
 */
public class UASel {
    private String loginName;
    private String loginPwd;
    private boolean isSavePwd;

    public UASel(String loginName, String loginPwd, boolean isSavePwd) {
        this.loginName = loginName;
        this.loginPwd = loginPwd;
        this.isSavePwd = isSavePwd;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public boolean isSavePwd() {
        return isSavePwd;
    }
}
