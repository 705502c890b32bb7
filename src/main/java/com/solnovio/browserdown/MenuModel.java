/*
 * Holds one entry of the drawer's site submenu: a drawable resource id for the icon, the title,
 * the badge text, and the address that MainActivity loads into its home fragment when the entry is
 * tapped.
 */
package com.solnovio.browserdown;

public class MenuModel {
    int icon;
    String menuTitle;
    /**
     * Kept as text because it goes straight to TextView.setText, where an int would be read as a
     * string resource id.
     */
    String menuTotalCount;
    String goUrl;

    public MenuModel(int icon, String menuTitle, String menuTotalCount, String goUrl) {
        this.icon = icon;
        this.menuTitle = menuTitle;
        this.menuTotalCount = menuTotalCount;
        this.goUrl = goUrl;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }

    public String getMenuTotalCount() {
        return menuTotalCount;
    }

    public void setMenuTotalCount(String menuTotalCount) {
        this.menuTotalCount = menuTotalCount;
    }

    public String getGoUrl() {
        return goUrl;
    }

    public void setGoUrl(String goUrl) {
        this.goUrl = goUrl;
    }
}
