package com.amap.test;

import com.amap.bean.ReMarkerOptionsExtern;

import java.util.ArrayList;

/**
 * A way of turning points into the markers to show.
 */
public abstract class Strategy {

    public abstract ArrayList<ReMarkerOptionsExtern> clusterList();
}
