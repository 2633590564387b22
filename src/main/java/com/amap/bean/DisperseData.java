/*
 * Holds one list of marker entries, which stays null until setDisperseList is called.
 */
package com.amap.bean;

import java.util.List;

public class DisperseData {
	List<ReMarkerOptionsExtern> disperseList;

	public List<ReMarkerOptionsExtern> getDisperseList() {
		return disperseList;
	}

	public void setDisperseList(List<ReMarkerOptionsExtern> disperseList) {
		this.disperseList = disperseList;
	}
}
