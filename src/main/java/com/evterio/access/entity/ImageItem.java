package com.evterio.access.entity;

import java.io.Serializable;

/**
 * One picture of a folder.
 */
public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String imagePath;
}
