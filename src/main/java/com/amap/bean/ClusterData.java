/*
 * Groups marker entries into four separately held lists, one per category, each read and replaced
 * through its own getter and setter pair.
 */
package com.amap.bean;

import java.util.ArrayList;

public class ClusterData {
	/**
	 * Each list starts empty, so a getter returns a non-null list unless a setter was given null.
	 */
	private ArrayList<ReMarkerOptionsExtern> clueList = new ArrayList<ReMarkerOptionsExtern>();
	private ArrayList<ReMarkerOptionsExtern> ycustomerList = new ArrayList<ReMarkerOptionsExtern>();
	private ArrayList<ReMarkerOptionsExtern> ncustomerList = new ArrayList<ReMarkerOptionsExtern>();
	private ArrayList<ReMarkerOptionsExtern> businessList = new ArrayList<ReMarkerOptionsExtern>();

	public ClusterData() {
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object's contents.
	 */
	public ArrayList<ReMarkerOptionsExtern> getClueList() {
		return clueList;
	}

	/**
	 * Stores the caller's reference without copying, so later changes to that list show up here
	 * too.
	 */
	public void setClueList(ArrayList<ReMarkerOptionsExtern> clueList) {
		this.clueList = clueList;
	}


	public ArrayList<ReMarkerOptionsExtern> getYcustomerList() {
		return ycustomerList;
	}

	public void setYcustomerList(ArrayList<ReMarkerOptionsExtern> ycustomerList) {
		this.ycustomerList = ycustomerList;
	}

	public ArrayList<ReMarkerOptionsExtern> getNcustomerList() {
		return ncustomerList;
	}

	public void setNcustomerList(ArrayList<ReMarkerOptionsExtern> ncustomerList) {
		this.ncustomerList = ncustomerList;
	}

	public ArrayList<ReMarkerOptionsExtern> getBusinessList() {
		return businessList;
	}

	public void setBusinessList(ArrayList<ReMarkerOptionsExtern> businessList) {
		this.businessList = businessList;
	}

}
