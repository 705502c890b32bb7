package com.solnovio.browserdown;

/**
 * A date header of the flat gallery list.
 */
public class DateItem extends ListItem {
    String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int getType() {
        return 0;
    }
}
