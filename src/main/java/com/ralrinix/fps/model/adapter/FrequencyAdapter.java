/*
 * Gives BaseRecyclerAdapter an item layout and a footer layout, with no header or highlight, for a
 * list of Frequency objects. It fills the lblCurrency text of each item row with the item's
 * toString().
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Frequency;

import java.util.ArrayList;

/**
 * Frequency picker. Each item is a Frequency whose toString() is the row text, and the list ends
 * with the bottom-sheet footer. It reuses the currency row layout.
 */
public class FrequencyAdapter extends BaseRecyclerAdapter {

    public FrequencyAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_currency;
    }

    @Override
    protected int getHeaderLayoutId() {
        // Zero means no header row; the highlight layout below uses zero in the same way.
        return 0;
    }

    @Override
    protected int getFooterLayoutId() {
        return R.layout.bottom_sheet_recycler_view_footer;
    }

    @Override
    protected int getHighlightLayoutId() {
        return 0;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        // Only item rows carry data; the footer row is left as inflated.
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            // Every item must be a Frequency, and any other type in the list fails this cast.
            Frequency freq = (Frequency)items.get(position);
            holder.findViewById(TextView.class, R.id.lblCurrency).setText(freq.toString());
        }
    }
}
