// Stand-in for the POI search of the AMap search SDK (com.amap.api.services.poisearch), in the
// form of its older versions (constructor without checked exception, onPoiItemDetailSearched,
// result code 0 for success). It searches the places of Places (places.json) for real:
// the keyword must be in a place's name or address, the types ("050000|150500", a code ending in
// 0000 or 00 standing for its whole group) must hold its type, and the city (name, city code or
// adcode; "" for the whole country) or the bound (within its radius, nearest first) must hold it.
// Results come in pages (page numbers from 0) on the main thread. A keyword found only in other
// cities, or, in the whole country, in several cities, yields no places but those cities as
// suggestions.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        final PoiResult result = search(q, bound);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, 0);
                }
            }
        });
    }

    private static PoiResult search(Query q, final SearchBound bound) {
        List<Places.Place> found = new ArrayList<>();
        Map<String, Integer> otherCities = new LinkedHashMap<>();
        Map<String, Places.Place> cityOf = new LinkedHashMap<>();
        for (Places.Place p : Places.all()) {
            if (!matchesKeyword(p, q.query) || !matchesType(p, q.ctgr)) {
                continue;
            }
            if (bound != null) {
                if (distance(bound.center, p) <= bound.radius) {
                    found.add(p);
                }
            } else if (matchesCity(p, q.city)) {
                found.add(p);
            } else {
                Integer n = otherCities.get(p.city);
                otherCities.put(p.city, n == null ? 1 : n + 1);
                cityOf.put(p.city, p);
            }
        }
        if (bound == null && (q.city == null || q.city.isEmpty()) && q.query != null && !q.query.isEmpty()) {
            // the whole country: a keyword found in several cities answers those cities instead
            for (Places.Place p : found) {
                Integer n = otherCities.get(p.city);
                otherCities.put(p.city, n == null ? 1 : n + 1);
                cityOf.put(p.city, p);
            }
            if (otherCities.size() > 1) {
                found.clear();
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<Places.Place>() {
                @Override
                public int compare(Places.Place a, Places.Place b) {
                    return Double.compare(distance(bound.center, a), distance(bound.center, b));
                }
            });
        }
        ArrayList<PoiItem> page = new ArrayList<>();
        int from = q.pageNum * q.pageSize;
        for (int i = from; i < found.size() && i < from + q.pageSize; i++) {
            page.add(found.get(i).toPoiItem());
        }
        List<SuggestionCity> suggestions = new ArrayList<>();
        if (found.isEmpty()) {
            for (Map.Entry<String, Integer> e : otherCities.entrySet()) {
                Places.Place p = cityOf.get(e.getKey());
                suggestions.add(new SuggestionCity(p.city, p.cityCode, p.adCode, e.getValue()));
            }
        }
        return new PoiResult(q, page, suggestions);
    }

    private static double distance(LatLonPoint center, Places.Place p) {
        return Places.distance(center.getLatitude(), center.getLongitude(), p.latitude, p.longitude);
    }

    private static boolean matchesKeyword(Places.Place p, String keyword) {
        return keyword == null || keyword.isEmpty() || p.name.contains(keyword) || p.address.contains(keyword);
    }

    private static boolean matchesType(Places.Place p, String types) {
        if (types == null || types.isEmpty()) {
            return true;
        }
        for (String type : types.split("\\|")) {
            String prefix = type.endsWith("0000") ? type.substring(0, 2) : type.endsWith("00") ? type.substring(0, 4) : type;
            if (!type.isEmpty() && p.type.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCity(Places.Place p, String city) {
        return city == null || city.isEmpty() || p.city.startsWith(city) || city.startsWith(p.city)
                || city.equals(p.cityCode) || city.equals(p.adCode);
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String query;
        private final String ctgr;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.ctgr = ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public String getQueryString() {
            return query;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
