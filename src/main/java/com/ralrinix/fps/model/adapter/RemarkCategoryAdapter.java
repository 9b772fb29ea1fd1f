/*
 * Lists remark categories as CategoryItem rows, each showing the item's label and its icon
 * resource. A footer layout is named, and there is no header or highlight layout.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.CategoryItem;

import java.util.ArrayList;

public class RemarkCategoryAdapter extends BaseRecyclerAdapter {

    public RemarkCategoryAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_pay_remark_category;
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
            CategoryItem item = (CategoryItem) items.get(position);

            holder.findViewById(TextView.class, R.id.lblCategory).setText(item.label);
            // icon is passed straight to setImageResource, so it must hold a drawable resource id.
            // Label and icon are both replaced on every bind, leaving nothing from a recycled row.
            holder.findViewById(ImageView.class, R.id.imgCategoryImage).setImageResource(item.icon);
        }
    }
}
