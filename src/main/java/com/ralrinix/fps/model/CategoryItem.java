/*
 * Pairs a drawable resource id with a display label for one spending category. It also builds the
 * fixed default list of six categories, with labels read from string resources.
 */
package com.ralrinix.fps.model;

import android.content.Context;

import com.ralrinix.fps.R;

import java.util.ArrayList;

public class CategoryItem {
    public int icon = 0;
    public String label = "";

    public CategoryItem(int icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    /**
     * Returns a new list on each call, in display order. Labels are resolved through the given
     * context, so they follow its locale at call time. The first two entries share the meal icon.
     */
    public static ArrayList<CategoryItem> defaultCategories(Context context) {
        ArrayList<CategoryItem> items = new ArrayList<>();

        items.add(new CategoryItem(R.drawable.meal, context.getString(R.string.select_category_kunghei)));
        items.add(new CategoryItem(R.drawable.meal, context.getString(R.string.select_category_meal)));
        items.add(new CategoryItem(R.drawable.transport, context.getString(R.string.select_category_transport)));
        items.add(new CategoryItem(R.drawable.entertainment, context.getString(R.string.select_category_entertainment)));
        items.add(new CategoryItem(R.drawable.service, context.getString(R.string.select_category_service)));
        items.add(new CategoryItem(R.drawable.others, context.getString(R.string.select_category_others)));

        return items;
    }
}
