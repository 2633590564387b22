// Stand-in for the AMap SDK's TileProvider (com.amap.api.maps.model): the source of custom
// map tiles.
package com.amap.api.maps.model;

public interface TileProvider {

    Tile getTile(int x, int y, int zoom);

    int getTileWidth();

    int getTileHeight();
}
