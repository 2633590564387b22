package com.selvono.xinao.dianfen.adapter;

/**
 * The JSON body of a click record sent to the sales analytics service:
 * {"clickModule","plat","project","userCode"}.
 */
public class SaleClickRequest {
	private String clickModule;
	private String plat;
	private String project;
	private String userCode;

	public void setClickModule(String clickModule) {
		this.clickModule = clickModule;
	}

	public void setPlat(String plat) {
		this.plat = plat;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
}
