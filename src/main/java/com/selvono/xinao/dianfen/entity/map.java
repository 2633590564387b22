/*
 * One result of the map's name search: id and name can be read and written, while falge can only
 * be written.
 */
package com.selvono.xinao.dianfen.entity;

/**
 * A result of the map's name search.
 */
public class map {
    private String id;
    private String name;
    private String falge;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFalge(String falge) {
        this.falge = falge;
    }
}
