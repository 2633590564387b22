/*
 * Plain holder for the success and failure callback names, a target url, a token and a list of
 * file paths, with a getter and setter for each.
 */
package com.selvono.xinao.dianfen.js.bean;

import java.util.List;

public class MutiFileParam {
	private String sCallback;
	private String fCallBack;
	private String url;
	/**
	 * The setter stores the caller's list reference and the getter returns that same reference, so
	 * callers share one list.
	 */
	private List<String> filePathArr;
	private String token;
	public String getSCallback() {
		return sCallback;
	}
	public void setSCallback(String sCallback) {
		this.sCallback = sCallback;
	}
	public String getFCallBack() {
		return fCallBack;
	}
	public void setFCallBack(String fCallBack) {
		this.fCallBack = fCallBack;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public List<String> getFilePathArr() {
		return filePathArr;
	}
	public void setFilePathArr(List<String> filePathArr) {
		this.filePathArr = filePathArr;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
