package com.selvono.xinao.dianfen.js.bean;

/**
 * One uploaded file of a multi-file upload: the local path and the address the server gave it.
 */
public class MutiFileResponse {
	private String localPath;
	private String remoteUrl;

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	/**
	 * The same file uploaded to the same address.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MutiFileResponse)) {
			return false;
		}
		MutiFileResponse other = (MutiFileResponse) o;
		return equal(localPath, other.localPath) && equal(remoteUrl, other.remoteUrl);
	}

	@Override
	public int hashCode() {
		return (localPath == null ? 0 : localPath.hashCode()) * 31 + (remoteUrl == null ? 0 : remoteUrl.hashCode());
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
