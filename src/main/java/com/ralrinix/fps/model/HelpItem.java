/*
 * Immutable holder for one help-menu row. The only constructor sets all three ints and nothing
 * changes them afterwards, so the zero initialisers on the fields are always overwritten.
 */
package com.ralrinix.fps.model;

/**
 * One row of the help menu. Icon and title are resource ids; the menu id tells HelpListFragment
 * which screen the row opens.
 */
public class HelpItem {
    private int iconRes = 0;
    private int title = 0;
    private int menuId = 0;

    public HelpItem(int iconRes, int title, int menuId) {
        this.iconRes = iconRes;
        this.title = title;
        this.menuId = menuId;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * @return the string resource id of the row title
     */
    public int getTitle() {
        return title;
    }

    public int getMenuId() {
        return menuId;
    }
}
