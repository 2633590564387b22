package com.evterio.access.util;

import com.evterio.access.AccessInstance;
import com.evterio.network.manager.UploadUtil;

import icrm.enn.cn.accesslibrary.BuildConfig;

/**
 * Business-card recognition: the card's picture is uploaded to the recognition service, whose
 * answer goes to the page as it is.
 */
public class VCardUtils {
    /** The recognition service; its address is not in the sources, this path is assumed. */
    private static final String VCARD_URL = BuildConfig.BASE_URL + "/ocr/vcard";
    private static VCardUtils instance;

    private VCardUtils() {
    }

    public static synchronized VCardUtils getInstance() {
        if (instance == null) {
            instance = new VCardUtils();
        }
        return instance;
    }

    /**
     * Uploads the picture (form field "file"); the service's answer goes to success, a failed
     * upload to error with its reason.
     */
    public void upVCard(String imagePath, final AccessInstance.AccessCallBack callBack) {
        UploadUtil.getInstance(null).uploadFileByForm(imagePath, VCARD_URL, null, new UploadUtil.NetUploadListenner() {
            @Override
            public void begin(String taskName, int size) {
            }

            @Override
            public void progress(String taskName, int progress) {
            }

            @Override
            public void responseResult(String result) {
                callBack.success(result);
            }

            @Override
            public void responseException(String error) {
                callBack.error(error);
            }
        }, false, null, null);
    }
}
