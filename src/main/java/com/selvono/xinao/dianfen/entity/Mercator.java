package com.selvono.xinao.dianfen.entity;

/**
 * A Web Mercator point, its coordinates as text.
 */
public class Mercator {
    private String xNum;
    private String yNum;

    public String getxNum() {
        return xNum;
    }

    public void setxNum(String xNum) {
        this.xNum = xNum;
    }

    public String getyNum() {
        return yNum;
    }

    public void setyNum(String yNum) {
        this.yNum = yNum;
    }
}
