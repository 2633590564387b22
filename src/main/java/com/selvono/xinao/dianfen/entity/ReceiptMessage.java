/*
 * A pushed message that needs a receipt, with id, title and text fixed by the constructor and no
 * setters. Serializable with a fixed serialVersionUID, so it can be passed in an Intent or Bundle
 * extra.
 */
package com.selvono.xinao.dianfen.entity;

import java.io.Serializable;

/**
 * A pushed message that asks for a receipt.
 */
public class ReceiptMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String title;
    private String message;

    public ReceiptMessage(String id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
