/*
 * Describes one marker entry by two double values, a name, a category string and one more text
 * field, and maps category strings to eight integer type codes. Codes 0 to 3 are plain categories
 * and 4 to 7 their cluster forms.
 */
package com.amap.bean;

public class ReMarkerOptionsExtern {

	public static final int CLUE_TYPE = 0;
	public static final int YCUSTOMER_TYPE = 1;
	public static final int NCUSTOMER_TYPE = 2;
	public static final int BUSINESS_TYPE = 3;
	/**
	 * Each cluster code equals its plain code plus 4, for example BUSINESS_TYPE 3 and
	 * BUSINESS_CLUSTER_TYPE 7.
	 */
	public static final int CLUE_CLUSTER_TYPE = 4;
	public static final int YCUSTOMER_CLUSTER_TYPE = 5;
	public static final int NCUSTOMER_CLUSTER_TYPE = 6;
	public static final int BUSINESS_CLUSTER_TYPE = 7;

	double wd;
	double jd;
	String name;
	String gis_type;
	String kkql;

	/**
	 * Uses only the argument, not the gis_type field. Any unmatched string, null included, falls
	 * through to 0, which equals CLUE_TYPE. Putting the literal first keeps null from throwing.
	 * Matching is case-sensitive: "business_cluster" gives 7, but "Business" gives 0.
	 */
	public int getByType(String gis_type) {
		int type = 0;
		if ("ycustomer".equals(gis_type)) {
			type = YCUSTOMER_TYPE;
		}else if ("ncustomer".equals(gis_type)) {
			type = NCUSTOMER_TYPE;
		}else if ("business".equals(gis_type)) {
			type = BUSINESS_TYPE;
		}else if ("clue_cluster".equals(gis_type)) {
			type = CLUE_CLUSTER_TYPE;
		}else if ("ycustomer_cluster".equals(gis_type)) {
			type = YCUSTOMER_CLUSTER_TYPE;
		}else if ("ncustomer_cluster".equals(gis_type)) {
			type = NCUSTOMER_CLUSTER_TYPE;
		}else if ("business_cluster".equals(gis_type)) {
			type = BUSINESS_CLUSTER_TYPE;
		}
		return type;
	}

	public double getWd() {
		return wd;
	}

	public void setWd(double wd) {
		this.wd = wd;
	}

	public double getJd() {
		return jd;
	}

	public void setJd(double jd) {
		this.jd = jd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGis_type() {
		return gis_type;
	}

	public void setGis_type(String gis_type) {
		this.gis_type = gis_type;
	}

	public String getKkql() {
		return kkql;
	}

	public void setKkql(String kkql) {
		this.kkql = kkql;
	}
}
