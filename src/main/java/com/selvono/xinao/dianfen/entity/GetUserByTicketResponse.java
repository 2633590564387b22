package com.selvono.xinao.dianfen.entity;

/**
 * The SSO ticket answer: errno (0 = success) and data.account, the user's itCode.
 */
public class GetUserByTicketResponse {
    private int errno;
    private Data data;

    public int getErrno() {
        return errno;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String account;

        public String getAccount() {
            return account;
        }
    }
}
