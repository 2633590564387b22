package com.selvono.xinao.dianfen.entity;

/**
 * The update check's answer: download url, version, remark and vf (1 = the update is forced).
 */
public class AppUpdateBean {
    private String url;
    private String ver;
    private String remark;
    private int vf;

    public String getUrl() {
        return url;
    }

    public String getVer() {
        return ver;
    }

    public String getRemark() {
        return remark;
    }

    public int getVf() {
        return vf;
    }
}
