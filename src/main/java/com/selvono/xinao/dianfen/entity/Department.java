/*
 * A department record of id, code and name, all set by the one constructor; only id and name can
 * be read back.
 */
package com.selvono.xinao.dianfen.entity;

/**
 * A department of the organisation tree.
 */
public class Department {
    private String id;
    private String code;
    private String name;

    public Department(String id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
