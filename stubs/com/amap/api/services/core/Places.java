// Not part of the AMap SDK: the data the AMap stand-ins (search and location) answer from, the
// places listed in places.json beside this class, and the distances between points.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {
    private static List<Place> places;

    private Places() {
    }

    public static final class Place {
        public String id, name, type, address, province, city, cityCode, district, adCode;
        public double latitude, longitude;

        /** As AMap writes it: 北京市朝阳区望京街10号, 河北省廊坊市广阳区新华路. */
        public String formatAddress() {
            return province + (city.equals(province) ? "" : city) + district + address;
        }

        public PoiItem toPoiItem() {
            PoiItem item = new PoiItem(id, new LatLonPoint(latitude, longitude), name, address);
            item.setRegion(province, city, district);
            return item;
        }
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.json")) {
                JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    Place p = new Place();
                    p.id = o.getString("id");
                    p.name = o.getString("name");
                    p.type = o.getString("type");
                    p.address = o.getString("address");
                    p.province = o.getString("province");
                    p.city = o.getString("city");
                    p.cityCode = o.getString("citycode");
                    p.district = o.getString("district");
                    p.adCode = o.getString("adcode");
                    p.latitude = o.getDouble("lat");
                    p.longitude = o.getDouble("lng");
                    list.add(p);
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("places.json unreadable", e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** The place closest to the point, if it lies within maxMeters; else null. */
    public static Place nearest(double latitude, double longitude, double maxMeters) {
        Place best = null;
        double bestDistance = maxMeters;
        for (Place p : all()) {
            double d = distance(latitude, longitude, p.latitude, p.longitude);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
