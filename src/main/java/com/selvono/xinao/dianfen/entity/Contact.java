/*
 * A name and phone pair whose toString yields the JSON text given to a page.
 */
package com.selvono.xinao.dianfen.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone contact exchanged with the H5 pages.
 */
public class Contact {
    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The JSON handed to the page: {"name":…,"phone":…}.
     */
    @Override
    public String toString() {
        // A null name or phone leaves its key out, because org.json's put with a null value
        // removes that key.
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
