/*
 * Serializable holder for one position: two coordinate doubles, address parts from province down
 * to street number, and the string addStrAll.
 */
package com.evterio.gaodemap.entity;

import java.io.Serializable;

public class BLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    public  double lantitude; // 纬度
    public  double longitude; // 经度
    public  String province;
    public  String city;
    public  String district;
    public  String street;
    public  String streetNumber;
    public  String addStrAll;
}
