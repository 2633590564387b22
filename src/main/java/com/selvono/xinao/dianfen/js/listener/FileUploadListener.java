/*
 * Gives empty bodies to begin, progress and responseException, so subclasses implement only the
 * interface's other methods.
 */
package com.selvono.xinao.dianfen.js.listener;

import com.evterio.network.manager.UploadUtil;

public abstract class FileUploadListener implements UploadUtil.NetUploadListenner {
	@Override
	public void begin(String taskName, int index) {

	}

	@Override
	public void progress(String taskName, int progress) {

	}

	@Override
	public void responseException(String result) {

	}
}
