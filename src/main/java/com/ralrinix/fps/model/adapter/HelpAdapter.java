/*
 * Fills each help menu row from a HelpItem, putting its title into lblMenuName and its icon
 * resource into imgIcon. BaseRecyclerAdapter supplies the items list, the context and the holders.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.HelpItem;

import java.util.ArrayList;

/**
 * Help menu list with no header, footer or highlight rows. Each HelpItem supplies a title and an
 * icon resource id.
 */
public class HelpAdapter extends BaseRecyclerAdapter {

    public HelpAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_help;
    }

    @Override
    protected int getHeaderLayoutId() {
        return 0;
    }

    @Override
    protected int getFooterLayoutId() {
        return 0;
    }

    @Override
    protected int getHighlightLayoutId() {
        return 0;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            // An entry that is not a HelpItem makes this cast throw a ClassCastException.
            HelpItem item = (HelpItem) items.get(position);
            holder.findViewById(TextView.class, R.id.lblMenuName).setText(item.getTitle());
            // Title and icon are both set on every bind, so a recycled row keeps nothing from the
            // item it showed before.
            holder.findViewById(ImageView.class, R.id.imgIcon).setImageResource(item.getIconRes());
        }
    }
}
