/*
 * Plain holder of a clip's path, date, length, duration and selection flag, with no logic of its
 * own.
 */
package com.evterio.access.entity;

/**
 * One voice clip of the multi-record dialog; sent to the page as JSON with these field names.
 */
public class RecordBean {
    private String recordPath;
    private String date;
    private String length;
    private String duration;
    private boolean selected;

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * length can be set but has no getter here. It still reaches the JSON, because that JSON is
     * built from the field names.
     */
    public void setLength(String length) {
        this.length = length;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
