// Stand-in for the AMap SDK's Tile (com.amap.api.maps.model): the image of one map tile that a
// TileProvider returns. The code only names the type (its provider returns no tiles).
package com.amap.api.maps.model;

public final class Tile {
}
