package com.selvono.xinao.dianfen.js.listener;

import com.evterio.network.manager.UploadUtil;

public abstract class FileUploadListener implements UploadUtil.NetUploadListenner {
	@Override
	public void begin(String arg0, int arg1) {

	}

	@Override
	public void progress(String arg0, int arg1) {

	}

	@Override
	public void responseException(String arg0) {

	}
}
