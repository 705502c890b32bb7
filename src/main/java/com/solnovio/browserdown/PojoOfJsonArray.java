package com.solnovio.browserdown;

/**
 * One downloaded file in the gallery: its name, its day key "yyyy-MM-dd" used for grouping, and
 * its absolute path.
 */
public class PojoOfJsonArray {
    String name;
    String date;
    String fullPath;

    public PojoOfJsonArray(String name, String date, String fullPath) {
        this.name = name;
        this.date = date;
        this.fullPath = fullPath;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getFullPath() {
        return fullPath;
    }
}
