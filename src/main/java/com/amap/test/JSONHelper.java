package com.amap.test;

import com.google.gson.Gson;

public class JSONHelper {

    /**
     * The object's fields as a JSON object.
     */
    public static String toJSON(Object obj) {
        return new Gson().toJson(obj);
    }
}
