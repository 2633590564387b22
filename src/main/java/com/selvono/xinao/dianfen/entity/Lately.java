/*
 * A recently used entry of icon, display name, key and address, all set once by the constructor
 * and only read afterwards.
 */
package com.selvono.xinao.dianfen.entity;

/**
 * A recently opened function.
 */
public class Lately {
    private String icon;
    private String name;
    private String key;
    private String url;

    public Lately(String icon, String name, String key, String url) {
        this.icon = icon;
        this.name = name;
        this.key = key;
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }
}
