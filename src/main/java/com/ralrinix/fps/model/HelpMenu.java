/*
 * Builds the help-screen entries for one tab as HelpItem objects, each with the same bank icon, a
 * title string and a numeric id.
 */
package com.ralrinix.fps.model;

import com.ralrinix.fps.R;

import java.util.ArrayList;

public class HelpMenu {
    /**
     * Tab 0 yields ids 1 and 2, tab 1 ids 3 to 6 and tab 2 ids 7 and 8, so ids are unique across
     * tabs. Any other tabId returns an empty raw list.
     */
    public static ArrayList getHelpItems(int tabId) {
        ArrayList subitems = new ArrayList();

        if (tabId == 0) {
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_information, 1));
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_contact_us, 2));
        } else if (tabId == 2) {
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_hotline, 7));
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_email, 8));
        } else if (tabId == 1) {
            subitems.add(new HelpItem(R.drawable.bank, R.string.reg_term_condition, 3));
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_privacy_statement, 4));
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_usage_tips, 5));
            subitems.add(new HelpItem(R.drawable.bank, R.string.help_security_tips, 6));
        }

        return subitems;
    }
}
