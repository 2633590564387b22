/*
 * The splash-screen answer: a status flag and a detail holding image, version and page-address
 * strings.
 */
package com.selvono.xinao.dianfen.entity;

/**
 * The splash screen's answer.
 */
public class ScreenDataBean {
    /**
     * A boolean field defaults to false, so it reads as false until a value is given.
     */
    private boolean status;
    private Detail detail;

    public boolean getStatus() {
        return status;
    }

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        private String images;
        private String version;
        private String hpageAddress;

        public String getImages() {
            return images;
        }

        public String getVersion() {
            return version;
        }

        public String getHpageAddress() {
            return hpageAddress;
        }
    }
}
