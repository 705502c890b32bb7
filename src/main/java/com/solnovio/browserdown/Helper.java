package com.solnovio.browserdown;

public class Helper {
    /**
     * The extension of a path's or an address's last segment, without the dot and without any
     * "?query" or "#fragment"; "" when it has none.
     */
    public static String fileExt(String path) {
        String name = path.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
