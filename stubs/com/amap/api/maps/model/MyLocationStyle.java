// Stand-in for the AMap SDK's MyLocationStyle (com.amap.api.maps.model): the look of the
// my-location dot; the code sets the default style.
package com.amap.api.maps.model;

public final class MyLocationStyle {
}
