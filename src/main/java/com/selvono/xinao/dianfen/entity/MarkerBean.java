/*
 * Declares only private fields, with no methods, for a marker's id, size, coordinates, type and
 * name.
 */
package com.selvono.xinao.dianfen.entity;

public class MarkerBean {

    //id
    private  String id;

    private String custonSize;

    //经度
    private double longitude;

    //纬度
    private double latitude;

    //类型
    private  String type;

    //自定义名称
    private  String customName;

}
