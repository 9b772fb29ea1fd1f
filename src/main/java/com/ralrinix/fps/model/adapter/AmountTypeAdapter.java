/*
 * Binds DebitLimitOption values into rows that show only each option's label. The rows sit between
 * bottom-sheet header and footer layouts, with no highlight row type.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.DebitLimitOption;

import java.util.ArrayList;

/**
 * Adapter for Amount Type List
 */
public class AmountTypeAdapter extends BaseRecyclerAdapter {

    /**
     * The raw list goes to the base class, and bindItem reads it back as items, so every data
     * entry must be a DebitLimitOption.
     */
    public AmountTypeAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    protected void bindItem(BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Header and footer rows carry no data, so only default rows are bound. Any entry that is
        // not a DebitLimitOption makes this cast fail.
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            DebitLimitOption type = (DebitLimitOption) items.get(position);
            TextView lblAmountType = holder.findViewById(TextView.class, R.id.lblAmountType);
            lblAmountType.setText(type.label);
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_amount_type;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.bottom_sheet_recycler_view_header;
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
