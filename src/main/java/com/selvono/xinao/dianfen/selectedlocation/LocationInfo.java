/*
 * Holds the fields of a picked place as strings plus a success flag and serializes them to a JSON
 * object for the page. It is filled only through setters and is read back only through toString().
 */
package com.selvono.xinao.dianfen.selectedlocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place picked on the map, handed back to the page as JSON.
 */
public class LocationInfo {
    private String adName;
    private String cityName;
    private String provinceName;
    private String location;
    private String latitude;
    private String longitude;
    private String snippet;
    /**
     * Goes into the JSON as a real boolean, while every other field stays a string, latitude and
     * longitude included.
     */
    private boolean ok;

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    /**
     * The JSON the page gets: {"adName","cityName","provinceName","location","latitude","longitude","snippet","ok"}.
     */
    @Override
    public String toString() {
        // With org.json, putting a null value removes the key, so any field that was never set is
        // missing from the output and not written as null. For example, when only ok is set, the
        // result is {"ok":false}.
        JSONObject object = new JSONObject();
        try {
            object.put("adName", adName);
            object.put("cityName", cityName);
            object.put("provinceName", provinceName);
            object.put("location", location);
            object.put("latitude", latitude);
            object.put("longitude", longitude);
            object.put("snippet", snippet);
            object.put("ok", ok);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
