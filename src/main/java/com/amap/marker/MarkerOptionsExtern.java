/*
 * Pairs a MarkerOptions with its JSON record and a category code read from the record's "gis_type"
 * field; MarkerClusterUtils sorts entries into its four in-view lists by that code.
 */
package com.amap.marker;

import com.amap.api.maps.model.MarkerOptions;

import org.json.JSONObject;

public  class MarkerOptionsExtern {
    public static final int CLUE_TYPE = 0;
    public static final int YCUSTOMER_TYPE = 1;
    public static final int NCUSTOMER_TYPE = 2;
    public static final int BUSINESS_TYPE = 3;


    MarkerOptions option;
    JSONObject json;
    int type;

    public MarkerOptionsExtern(MarkerOptions option, JSONObject json) {
        this.option = option;
        this.json = json;
        // json must be non-null; a missing "gis_type" defaults to "clue".
        type= getByType(json.optString("gis_type","clue"));
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Replacing the JSON does not recompute type.
     */
    public void setJson(JSONObject json) {
        this.json = json;
    }

    public MarkerOptions getOption() {
        return option;
    }



    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * "ycustomer", "ncustomer" and "business" map to their constants; any other string, including
     * "clue", gives CLUE_TYPE.
     */
    private int getByType(String searchType) {
        if("ycustomer".equals(searchType)){
            return YCUSTOMER_TYPE;
        }else if("ncustomer".equals(searchType)){
            return NCUSTOMER_TYPE;
        }else if("business".equals(searchType)){
            return BUSINESS_TYPE;
        }
        return CLUE_TYPE;
    }
}
