/*
 * Holds two callback strings, sCallback and fCallback, and a list of Contact items. Each is read
 * and written through plain getters and setters, with no checks, and setData keeps the given list
 * itself.
 */
package com.selvono.xinao.dianfen.entity;

import java.util.List;

public class AddContactBean {
    private String sCallback;
    private String fCallback;
    private List<Contact> data;

    public String getSCallback() {
        return sCallback;
    }

    public void setSCallback(String sCallback) {
        this.sCallback = sCallback;
    }

    public String getFCallback() {
        return fCallback;
    }

    public void setFCallback(String fCallback) {
        this.fCallback = fCallback;
    }

    public List<Contact> getData() {
        return data;
    }

    public void setData(List<Contact> data) {
        this.data = data;
    }
}
