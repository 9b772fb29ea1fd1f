package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

/**
 * Adapter for Receiver List
 */
public class ReceiverAdapter extends BaseRecyclerAdapter {

    public ReceiverAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        // TYPE_HIGHLIGHT: section header, TYPE_DEFAULT: item row
        if(holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) {
            // Header rows are PayeeInfo placeholders. The number receiverHeaderCode gets the
            // receiver title; any other value clears the text.
            PayeeInfo contact = (PayeeInfo) items.get(position);
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            if(contact.number == AppConstants.receiverHeaderCode)
                lblSectionHeader.setText(R.string.emq_receiver);
            else
                lblSectionHeader.setText("");
        }
        else if(holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            // Item rows must be PayeeInfo, not Payee. The type icon is always the bank icon,
            // and the photo is chosen from the payee's country.
            PayeeInfo contact = (PayeeInfo) items.get(position);
            TextView lblName = holder.findViewById(TextView.class, R.id.lblName);
            lblName.setText(contact.getFullName());

            TextView lblAccountNo = holder.findViewById(TextView.class, R.id.lblNo);
            lblAccountNo.setText(contact.getAccountNumber());

            ImageView imgFPSType = holder.findViewById(ImageView.class, R.id.imgFPSType);
            imgFPSType.setImageResource(R.drawable.bank_ic);

            int resId = Country.getContactImage(contact.getCountry());

            ImageView imgPhoto = holder.findViewById(ImageView.class, R.id.imgPhoto);
            imgPhoto.setImageResource(resId);
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_emq_receiver;
    }

    @Override
    protected int getHeaderLayoutId() {
        return 0;
    }

    @Override
    protected int getFooterLayoutId() {
        // Uses the loading-footer row as this list's footer.
        return R.layout.listitem_loading_footer;
    }

    @Override
    protected int getHighlightLayoutId() {
        return R.layout.listitem_contact_section_header;
    }
}
