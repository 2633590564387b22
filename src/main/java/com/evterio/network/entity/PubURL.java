package com.evterio.network.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One request for RequestTask: the URL, the form fields or a raw body, the headers and the
 * method. Anything but "POST" is sent as a GET.
 */
public class PubURL {
    private String url;
    private Map<String, String> postData = new HashMap<>();
    private Map<String, String> herderData;
    private String bodyStr;
    private String requestType = "POST";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getPostData() {
        return postData;
    }

    public void setPostData(Map<String, String> postData) {
        this.postData = postData == null ? new HashMap<String, String>() : postData;
    }

    public Map<String, String> getHerderData() {
        return herderData;
    }

    public void setHerderData(Map<String, String> herderData) {
        this.herderData = herderData;
    }

    public String getBodyStr() {
        return bodyStr;
    }

    public void setBodyStr(String bodyStr) {
        this.bodyStr = bodyStr;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
