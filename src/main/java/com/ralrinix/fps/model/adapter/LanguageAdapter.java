/*
 * Shows language choices as rows, each with the language name and a check image marking the
 * selected one. Selection comes from Language.isSelected. Only an item layout is named, and only
 * item rows are bound.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Language;

import java.util.ArrayList;

public class LanguageAdapter extends BaseRecyclerAdapter {

    public LanguageAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_lang;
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
            Language lang = (Language)items.get(position);
            TextView lblLang = holder.findViewById(TextView.class, R.id.lblLang);
            lblLang.setText(lang.getName());
            // Both branches set the check image's visibility and the text colour, so a recycled
            // row that showed an earlier selection is fully reset. The selected row uses dark
            // purple and shows the check; every other row uses black and hides it.
            if (lang.isSelected()) {
                holder.findViewById(ImageView.class, R.id.imgSelect).setVisibility(View.VISIBLE);
                lblLang.setTextColor(context.getResources().getColor(R.color.darkPurpleColor));
            } else {
                holder.findViewById(ImageView.class, R.id.imgSelect).setVisibility(View.GONE);
                lblLang.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        }
    }
}
