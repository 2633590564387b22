package com.evterio.network.manager;

import java.io.IOException;

/**
 * Uploads a file on the calling thread (a worker thread: it blocks).
 */
public class Upload {

    /**
     * @return the server's answer, or null when the upload failed
     */
    public static String uploadFile(String filePath, String url) {
        try {
            return UploadUtil.postFile(filePath, url, null, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
