/*
 * Binds NameCount items into currency rows that show only the name field. The list has a
 * bottom-sheet footer and no header or highlight layout.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.NameCount;

import java.util.ArrayList;

/**
 * Adapter for Currency List
 */
public class CurrencyAdapter extends BaseRecyclerAdapter {

    /**
     * The raw list is handed to the base class and read back as items in bindItem.
     */
    public CurrencyAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            // Only the name is shown. Entries must be NameCount, or this cast fails for every
            // default row.
            NameCount item = (NameCount) items.get(position);
            TextView lblValue = holder.findViewById(TextView.class, R.id.lblCurrency);
            lblValue.setText(item.name);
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
