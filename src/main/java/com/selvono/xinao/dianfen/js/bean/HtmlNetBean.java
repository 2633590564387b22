package com.selvono.xinao.dianfen.js.bean;

/**
 * The head of a list answer handed to a page: {"errorCode","status","errorMessage"}.
 */
public class HtmlNetBean {
	private String errorCode;
	private boolean status;
	private String errorMessage;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
