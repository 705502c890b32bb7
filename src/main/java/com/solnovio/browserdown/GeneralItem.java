/*
 * A file row of the flat gallery list that holds one downloaded file's record; getType returns 1,
 * where a date header returns 0.
 */
package com.solnovio.browserdown;

/**
 * A file row of the flat gallery list.
 */
public class GeneralItem extends ListItem {
    PojoOfJsonArray pojoOfJsonArray;

    public PojoOfJsonArray getPojoOfJsonArray() {
        return pojoOfJsonArray;
    }

    public void setPojoOfJsonArray(PojoOfJsonArray pojoOfJsonArray) {
        this.pojoOfJsonArray = pojoOfJsonArray;
    }

    @Override
    public int getType() {
        return 1;
    }
}
