/*
 * Holds one language option. The name and code are fixed by the constructor. The only field that
 * can change afterwards is selected, through setSelected, so a list can move its selection without
 * rebuilding its items.
 */
package com.ralrinix.fps.model;

/**
 * A language choice in the language lists. The code ("en", "tc" or "sc") is what LocaleUtils
 * saves; the name is the label shown.
 */
public class Language {
    private String name = "";
    private boolean selected = false;
    private String code = "";

    public Language(String name, boolean selected, String code) {
        this.name = name;
        this.selected = selected;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }
}
