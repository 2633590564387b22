package com.evterio.access.util;

import com.evterio.access.AccessInstance;
import com.evterio.network.manager.UploadUtil;

import icrm.enn.cn.accesslibrary.BuildConfig;

/**
 * Business-card recognition: the card's picture is uploaded to the recognition service, whose
 * answer goes to the page as it is.
 */
public class VCardUtils {
    /** The setting that holds the recognition service's address (default BuildConfig.BASE_URL); the path is assumed. */
    public static final String VCARD_HOST_KEY = "vcard_host";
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
        UploadUtil.getInstance(null).uploadFileByForm(imagePath,
                PreferenceUtils.getString(VCARD_HOST_KEY, BuildConfig.BASE_URL) + "/ocr/vcard", null, new UploadUtil.NetUploadListenner() {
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
