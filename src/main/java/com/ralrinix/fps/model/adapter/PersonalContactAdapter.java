/*
 * Shows a list of plain strings, one title per row, in the personal contact selection layout. A
 * footer layout is named, and there is no header or highlight layout.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;

import java.util.ArrayList;

public class PersonalContactAdapter extends BaseRecyclerAdapter {

    public PersonalContactAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_personal_contact_selection;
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
            // Items here are raw Strings rather than model objects, so the list passed to the
            // constructor must hold only Strings or this cast throws.
            String title = (String)items.get(position);
            holder.findViewById(TextView.class, R.id.lblTitle).setText(title);
        }
    }
}
