/*
 * Lists account currencies: each row is a UserProfile.AccountEntry and shows only its currency
 * text. A footer layout is named, and there is no header or highlight layout.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.UserProfile;

import java.util.ArrayList;

public class CurrencyDataAdapter extends BaseRecyclerAdapter {

    public CurrencyDataAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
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

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        // Only item rows are bound here; the footer row is left as inflated. Each item must be a
        // UserProfile.AccountEntry or the cast throws.
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            UserProfile.AccountEntry ccy = (UserProfile.AccountEntry)items.get(position);
            holder.findViewById(TextView.class, R.id.lblCurrency).setText(ccy.getCurrency());
        }
    }
}
