/*
 * Implements AMap's TileProvider for a map overlay and reports square 256-pixel tiles. The
 * constructor stores four corner coordinates, a layer string and view parameters, but getTile
 * reads none of them. Each tile request only logs its x, y and zoom and returns null.
 */
package com.selvono.xinao.dianfen.data;

import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetTileProvider implements TileProvider {
    private static final int TILE_WIDTH = 256;//定义一张瓦片的宽度
    private static final int TILE_HEIGHT = 256;//定义一张瓦片的高度
    private LatLng northEast;
    private LatLng southWest;
    private LatLng northWest;
    private LatLng southEast;
    private String viewparams;
    private byte [] tile;
    private String latersStr;
    public NetTileProvider(LatLng northEast,LatLng southWest,LatLng northWest,LatLng southEast,String latersStr,String viewparams){
        this.northEast = northEast;
        this.southWest = southWest;
        this.northWest = northWest;
        this.southEast = southEast;
        this.latersStr = latersStr;
        this.viewparams = viewparams;
    }
    @Override
    public final Tile getTile(final int x, final int y, final int zoom) {
            Log.e("MYTAG","int network_security_config.xml:"+x+"int y:"+y+"int zoom:"+zoom);
            return null;
    }
    private byte[] readTileImage(int x, int y, int zoom) {
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
        File file =new File(getTileFilename(x, y, zoom)) ;
        if (file.exists()) {
            try {
                in = new FileInputStream(file) ;
                buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[BUFFER_SIZE];
                while ((nRead = in.read(data, 0, BUFFER_SIZE)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                return buffer.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                if (buffer != null)
                    try {
                        buffer.close();
                    } catch (Exception e) {
                    }
            }
        }
        return null;
    }
    /**
     * 16 * 1024 = 16384 bytes, the size of each chunk when reading a tile file.
     */
    public static final int BUFFER_SIZE = 16 * 1024;
    private String getTileFilename(int x, int y, int z) {
        return z + "/x" +x + "y" + y + ".png";
    }

    /**
     * Both constants are 256, so tiles are square and this equals getTileWidth.
     */
    @Override
    public int getTileHeight() {
        return TILE_HEIGHT;
    }

    @Override
    public int getTileWidth() {
        return TILE_WIDTH;
    }
}
