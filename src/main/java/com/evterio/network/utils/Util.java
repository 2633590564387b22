package com.evterio.network.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Util {

    /**
     * Makes a download address fit for HttpGet: spaces and characters outside ASCII are
     * percent-encoded as UTF-8, everything else stays as it is.
     */
    public static String tranformStyle(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ' ') {
                sb.append("%20");
            } else if (c > 127) {
                try {
                    sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A DiskLruCache key for the address: its MD5, which matches [a-z0-9_-]{1,120}.
     */
    public static String hashKeyForDisk(String key) {
        return Md5Tool.hashKey(key);
    }
}
