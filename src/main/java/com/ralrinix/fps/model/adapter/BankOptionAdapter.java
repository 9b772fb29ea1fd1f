package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

/**
 * Receiver bank choices. The layout returned as the highlight layout is the section header used by
 * the type 3 branch.
 */
public class BankOptionAdapter extends BaseRecyclerAdapter {

    public BankOptionAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_pay_select_bank;
    }

    @Override
    protected int getHeaderLayoutId() {
        return 0;
    }

    @Override
    protected int getFooterLayoutId() {
        return R.layout.listitem_loading_footer;
    }

    @Override
    protected int getHighlightLayoutId() {
        return R.layout.listitem_pay_select_bank_section_header;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if (holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) { // section header row
            ReceiverAccount item = (ReceiverAccount) items.get(position);

            // Starting from the empty string means an unmatched number still overwrites text
            // left in a recycled header.
            int titleRes = R.string.empty;
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // The header text depends only on which AppConstants field number equals, so
            // whoever builds these items must use the same fields.
            if (item.number == AppConstants.otherBanksCode) {
                titleRes = R.string.pay_receiver_bank_acc_others_title;
            } else if (item.number == AppConstants.receivingBankNoRecordCode) {
                titleRes = R.string.general_no_record;
            } else if (item.number == AppConstants.receivingBankSearchResultCode) {
                titleRes = R.string.pay_contact_search_result_title;
            }
            lblSectionHeader.setText(titleRes);

        } else if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row

            ReceiverAccount item = (ReceiverAccount) items.get(position);

            // Always set first so a recycled row drops the default title; for number -1 it is
            // then replaced.
            holder.findViewById(TextView.class, R.id.lblBankName).setText(item.getLocalizedName(context));
            // number -1 shows the default account title
            if (item.number == -1) {
                holder.findViewById(TextView.class, R.id.lblBankName).setText(R.string.pay_receiver_bank_acc_default_title);
            }
        }
    }
}
