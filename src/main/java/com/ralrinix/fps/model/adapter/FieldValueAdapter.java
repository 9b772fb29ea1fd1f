/*
 * Binds KeyValue items into the currency row layout, showing only each entry's value. The list has
 * a bottom-sheet footer and no header or highlight layout.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.KeyValue;

import java.util.ArrayList;

/**
 * Adapter for Currency List
 */
public class FieldValueAdapter extends BaseRecyclerAdapter {

    public FieldValueAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            // Every default-row entry must be a KeyValue, or this cast fails.
            KeyValue item = (KeyValue) items.get(position);
            // Because the currency layout is reused, the value goes into the view with id
            // lblCurrency; the key is not displayed.
            TextView lblValue = holder.findViewById(TextView.class, R.id.lblCurrency);
            lblValue.setText(item.value);
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_currency;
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
}
