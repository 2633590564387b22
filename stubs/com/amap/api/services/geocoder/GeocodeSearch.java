// Stand-in for the AMap search SDK's GeocodeSearch (com.amap.api.services.geocoder), in the form
// of its older versions (result code 0 for success). It answers from the places of Places
// (places.json): a point gets the address of the nearest place within the query's radius (no
// address when none is that near); an address finds the places whose name or address contains
// it, within the query's city when one is given. Answers come on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        Places.Place place = Places.nearest(query.point.getLatitude(), query.point.getLongitude(), query.radius);
        final RegeocodeResult result = new RegeocodeResult(place == null ? null : new RegeocodeAddress(place));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 0);
                }
            }
        });
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        List<GeocodeAddress> found = new ArrayList<>();
        String name = query.locationName == null ? "" : query.locationName;
        for (Places.Place p : Places.all()) {
            boolean inCity = query.city == null || query.city.isEmpty() || p.city.startsWith(query.city)
                    || query.city.equals(p.cityCode) || query.city.equals(p.adCode);
            if (inCity && !name.isEmpty() && (p.name.contains(name) || p.address.contains(name)
                    || p.formatAddress().contains(name))) {
                found.add(new GeocodeAddress(p));
            }
        }
        final GeocodeResult result = new GeocodeResult(found);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(result, 0);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
