/*
 * Groups on-screen markers into clusters in one greedy pass and returns one summary marker per
 * cluster. getMarkerCluster first picks a cluster type from the first marker. It then walks the
 * list, adding each marker to the first existing cluster whose box (isInCoords) contains it, or
 * starting a new cluster. Finally each MarkerCluster averages its members' coordinates via
 * setposition and becomes a new ReMarkerOptionsExtern carrying that type and centroid. The
 * constructor's scales and extent set the box half-size, and icoType is instance state shared
 * between the two phases.
 */
package com.amap.test;

import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.amap.bean.ReMarkerOptionsExtern;

import java.util.ArrayList;

public class ClusterStrategy extends Strategy {

	/**
	 * Markers to cluster, kept by reference; their order decides which marker seeds each cluster.
	 */
	private ArrayList<ReMarkerOptionsExtern> mScreenList;
	private Double mPixelScaleX;
	private Double mPixelScaleY;
	private int mExtent;
	/**
	 * Cluster type chosen from the first marker; it is not reset per call, so an empty list or
	 * unmatched type leaves the previous value (0 initially).
	 */
	int icoType;
	/**
	 * Leaves all fields unset; clusterList then sees a null list and returns an empty list.
	 */
	public ClusterStrategy() {
		
	}
	
	public ClusterStrategy(ArrayList<ReMarkerOptionsExtern> screenList,Double pixelScaleX,
			Double pixelScaleY,int extent) {
		super();
		mScreenList = screenList;
		mPixelScaleX = pixelScaleX;
		mPixelScaleY = pixelScaleY;
		mExtent = extent;
	}

	@Override
	public ArrayList<ReMarkerOptionsExtern> clusterList() {
		return getMarkerCluster();
	}

	private ArrayList<ReMarkerOptionsExtern> getMarkerCluster() {
		if (mScreenList != null && mScreenList.size()>0){
			ReMarkerOptionsExtern markerOptionsExtern = mScreenList.get(0);
			// Only the first marker's type is read, so every cluster output by this call gets the
			// matching cluster type.
			int byType = markerOptionsExtern.getByType(markerOptionsExtern.getGis_type());
			switch (byType) {
			case ReMarkerOptionsExtern.CLUE_TYPE:
				icoType = ReMarkerOptionsExtern.CLUE_CLUSTER_TYPE;
				break;
			case ReMarkerOptionsExtern.YCUSTOMER_TYPE:
				icoType = ReMarkerOptionsExtern.YCUSTOMER_CLUSTER_TYPE;
				break;
			case ReMarkerOptionsExtern.NCUSTOMER_TYPE:
				icoType = ReMarkerOptionsExtern.NCUSTOMER_CLUSTER_TYPE;
				break;
			case ReMarkerOptionsExtern.BUSINESS_TYPE:
				icoType = ReMarkerOptionsExtern.BUSINESS_CLUSTER_TYPE;
				break;
			default:
				break;
			}
		}
		ArrayList<MarkerCluster> markerClusterList = new ArrayList<MarkerCluster>();
		ArrayList<ReMarkerOptionsExtern> markerOptionsExternsList = new ArrayList<ReMarkerOptionsExtern>();
		if (mScreenList != null && mScreenList.size() > 0) {
			for (ReMarkerOptionsExtern markerOptionsExtern : mScreenList) {
				// The first marker always seeds a cluster; setposition does nothing here because
				// the cluster holds one marker.
				if (markerClusterList.size() == 0) {
					MarkerCluster markerCluster = new MarkerCluster(markerOptionsExtern);
					markerCluster.setposition();
					markerCluster.setLoc(new LatLng(markerOptionsExtern.getWd(), markerOptionsExtern.getJd()));
					markerClusterList.add(markerCluster);
				} else {
					boolean inCoord = false;
					// the marker joins the first cluster whose area contains it
					for (MarkerCluster markerCluster : markerClusterList) {
						if (isInCoords(markerOptionsExtern, markerCluster)) {
							// The cluster centre moves to the joining marker, so later tests use
							// the latest member's position rather than the centroid; e.g. members
							// at lat 30.000 then 30.008 shift the box centre to 30.008.
							markerCluster.setLoc(new LatLng(markerOptionsExtern.getWd(), markerOptionsExtern.getJd()));
							markerCluster.addMarker(markerOptionsExtern);
							inCoord = true;
							break;
						}
					}
					if (!inCoord){
						MarkerCluster markerCluster = new MarkerCluster(markerOptionsExtern);
						markerCluster.setLoc(new LatLng(markerOptionsExtern.getWd(), markerOptionsExtern.getJd()));
						markerCluster.setposition();
						markerClusterList.add(markerCluster);
					}
				}
			}
		}
		if (markerClusterList.size() > 0){
			for (MarkerCluster markerCluster : markerClusterList) {
				// Replaces the working centre with the mean of all members; a single-member
				// cluster keeps its seed position.
				markerCluster.setposition();
				ReMarkerOptionsExtern markerOptionsExtern = new ReMarkerOptionsExtern();
				switch (icoType) {
				case ReMarkerOptionsExtern.CLUE_CLUSTER_TYPE:
					markerOptionsExtern.setGis_type("clue_cluster");
					break;
				case ReMarkerOptionsExtern.YCUSTOMER_CLUSTER_TYPE:
					markerOptionsExtern.setGis_type("ycustomer_cluster");
					break;
				case ReMarkerOptionsExtern.NCUSTOMER_CLUSTER_TYPE:
					markerOptionsExtern.setGis_type("ncustomer_cluster");
					break;
				case ReMarkerOptionsExtern.BUSINESS_CLUSTER_TYPE:
					markerOptionsExtern.setGis_type("business_cluster");
					break;
				// For unmatched types this method sets no gis_type.
				default:
					break;
				}
				// Only type and centroid are copied; member markers are not attached to the
				// output.
				markerOptionsExtern.setJd(markerCluster.loc.longitude);
				markerOptionsExtern.setWd(markerCluster.loc.latitude);
				markerOptionsExternsList.add(markerOptionsExtern);
			}
		}
		if (markerOptionsExternsList.size()>0){
			Log.e("MYTAG", "聚合点："+markerOptionsExternsList.get(0).getGis_type());
			Log.e("MYTAG", "聚合点大小："+markerOptionsExternsList.size());
		}
		return markerOptionsExternsList;
	}

	/**
	 * Box test: latitude within ±mPixelScaleX·mExtent and longitude within ±mPixelScaleY·mExtent
	 * of the cluster centre, bounds inclusive. Example: centre (30.0, 120.0), scales 0.001, extent
	 * 10 gives lat 29.99–30.01 and lng 119.99–120.01.
	 */
	private boolean isInCoords(ReMarkerOptionsExtern markerOptionsExtern,MarkerCluster markerCluster) {
		double xMin = markerCluster.loc.latitude -mPixelScaleX * mExtent;
		double yMin = markerCluster.loc.longitude -mPixelScaleY * mExtent;
		LatLng leftLocation = new LatLng(xMin, yMin);
		double xMax = markerCluster.loc.latitude +mPixelScaleX * mExtent;
		double yMax = markerCluster.loc.longitude +mPixelScaleY * mExtent;
		LatLng rightLocation = new LatLng(xMax, yMax);
		double maxLat = markerCluster.loc.latitude +mPixelScaleX * mExtent;
		double minLng = markerCluster.loc.longitude -mPixelScaleY * mExtent;
		LatLng topLeftLocation = new LatLng(maxLat, minLng);
		if (markerOptionsExtern.getJd() < leftLocation.longitude) {
			return false;
		} else if (markerOptionsExtern.getJd() > rightLocation.longitude) {
			return false;
		} else if (markerOptionsExtern.getWd() < leftLocation.latitude) {
			return false;
		} else if (markerOptionsExtern.getWd() > topLeftLocation.latitude) {
			return false;
		}
		return true;
	}

	/**
	 * loc stays null until setLoc; includeMarkers begins with the seed marker.
	 */
	public class MarkerCluster {
		
		private LatLng loc;
		private ArrayList<ReMarkerOptionsExtern> includeMarkers = new ArrayList<ReMarkerOptionsExtern>();

		public MarkerCluster(ReMarkerOptionsExtern markerOptionsExtern) {
			super();
			includeMarkers.add(markerOptionsExtern);
		}
		
		public LatLng getLoc() {
			return loc;
		}

		public void setLoc(LatLng loc) {
			this.loc = loc;
		}

		public ArrayList<ReMarkerOptionsExtern> getIncludeMarkers() {
			return includeMarkers;
		}

		public void setIncludeMarkers(
				ArrayList<ReMarkerOptionsExtern> includeMarkers) {
			this.includeMarkers = includeMarkers;
		}

		public void addMarker(ReMarkerOptionsExtern markerOptionsExtern) {
			this.includeMarkers.add(markerOptionsExtern);
		}
		
		public void setposition() {
			int num = includeMarkers.size();
			if (num <= 1)
				return;
			double x = 0;
			double y = 0;
			for (ReMarkerOptionsExtern marker: includeMarkers) {
				x = x + marker.getWd();
				y = y + marker.getJd();
			}
			loc = new LatLng(x / num, y / num);
		}
	}
}
