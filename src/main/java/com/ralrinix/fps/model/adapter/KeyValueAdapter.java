/*
 * Binds LabeledValue entries into single-text rows, writing each entry's label into lblValue.
 * BaseRecyclerAdapter supplies the items and the holders. A footer layout is named, while the
 * header and highlight ids are 0.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.LabeledValue;

import java.util.ArrayList;

/**
 * Shows only the label of each LabeledValue; entries of any other type make the cast throw.
 */
public class KeyValueAdapter extends BaseRecyclerAdapter {

    public KeyValueAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_key_value;
    }

    @Override
    protected int getHeaderLayoutId() {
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
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            LabeledValue item = (LabeledValue) items.get(position);
            // No other field of the entry is read here, and setText replaces any text a recycled
            // row still held.
            holder.findViewById(TextView.class, R.id.lblValue).setText(item.label);
        }
    }
}
