package com.amap.json;

import android.content.Context;
import android.util.Log;

import com.amap.bean.ReMarkerOptionsExtern;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads test points for the map from the asset map_points.json, an array of objects with the
 * fields of ReMarkerOptionsExtern (wd, jd, name, gis_type, kkql).
 */
public class GetMapJson {
    private static final String FILE = "map_points.json";

    /**
     * The points of the file; none when the app carries no such file.
     */
    public List<ReMarkerOptionsExtern> getListFromJson(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(FILE), StandardCharsets.UTF_8)) {
            List<ReMarkerOptionsExtern> list = new Gson().fromJson(reader,
                    new TypeToken<List<ReMarkerOptionsExtern>>() {
                    }.getType());
            return list != null ? list : new ArrayList<ReMarkerOptionsExtern>();
        } catch (Exception e) {
            Log.e("GetMapJson", FILE + " not read: " + e);
            return new ArrayList<>();
        }
    }
}
