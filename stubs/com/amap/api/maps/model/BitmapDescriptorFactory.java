// Stand-in for the AMap SDK's BitmapDescriptorFactory (com.amap.api.maps.model): images from a
// bitmap (copied) or from a drawable resource of the running app.
package com.amap.api.maps.model;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // a copy, as the SDK keeps its own: callers may recycle their bitmap once it is handed over
        return bitmap == null ? null : new BitmapDescriptor(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public static BitmapDescriptor fromResource(int resId) {
        return fromBitmap(BitmapFactory.decodeResource(ActivityThread.currentApplication().getResources(), resId));
    }
}
