/*
 * Field names mirror the answer's JSON keys, which is why access_token keeps its underscore; check
 * errno before relying on data.
 */
package com.selvono.xinao.dianfen.entity;

/**
 * The SSO token answer: errno (0 = success) and data.access_token.
 */
public class GetTokenResponse {
    private int errno;
    private Data data;

    public int getErrno() {
        return errno;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
