package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.ProxyInfo;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

/**
 * Merchant list of ProxyInfo entries. Section headers use the layout returned as the highlight
 * layout and are bound as TYPE_HIGHLIGHT.
 */
public class EddaCompanyAdapter extends BaseRecyclerAdapter {

    public EddaCompanyAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_edda_company;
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
        return R.layout.listitem_contact_section_header;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            ProxyInfo item = (ProxyInfo) items.get(position);

            // The name follows the context's locale.
            holder.findViewById(TextView.class, R.id.lblName).setText(item.getDisplayNameByLocale(context));
            holder.findViewById(TextView.class, R.id.lblNo).setText(item.getProxyId());
            // The type icon comes from FpsUtils.getPaymentIconRes for the proxy id type.
            holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(FpsUtils.getPaymentIconRes(item.getProxyIdType()));

        } else if (holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) { // section header row
            ProxyInfo item = (ProxyInfo) items.get(position);

            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // merchantHeaderCode shows the merchant title, merchantNoRecordCode the no-record text.
            // Any other value clears the header so recycled views carry no stale title.
            if (item.number == AppConstants.merchantHeaderCode) {
                lblSectionHeader.setText(R.string.edda_merchant);
            } else if (item.number == AppConstants.merchantNoRecordCode) {
                lblSectionHeader.setText(R.string.general_no_record);
            } else {
                lblSectionHeader.setText("");
            }
        }
    }
}
