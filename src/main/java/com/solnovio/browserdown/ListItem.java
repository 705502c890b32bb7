package com.solnovio.browserdown;

/**
 * One row of the flat gallery list: 0 for a date header, 1 for a file row.
 */
public abstract class ListItem {
    public abstract int getType();
}
