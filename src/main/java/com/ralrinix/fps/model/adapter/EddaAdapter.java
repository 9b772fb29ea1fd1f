/*
 * Lists EddaMandate items as rows showing the creditor name and reference. A status label and a
 * confirm button appear only for certain mandates. Highlighted header rows sit between them, and
 * each header's number selects a rejected, pending or active title. The scrolling flag is passed
 * straight to the base class.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.EddaMandate;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

public class EddaAdapter extends BaseRecyclerAdapter {
    private ItemClickListener listener = null;

    public EddaAdapter(Context context, ArrayList<EddaMandate> items, boolean scrolling) {
        super(context, items, scrolling);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if(holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            EddaMandate item = (EddaMandate) items.get(position);

            TextView lblName = holder.findViewById(TextView.class, R.id.lblName);
            lblName.setText(item.getCreditorName());
            TextView lblRef = holder.findViewById(TextView.class, R.id.lblRef);
            lblRef.setText(item.getCreditorReference());
            Button btnPleaseConfirm = holder.findViewById(Button.class, R.id.btnPleaseConfirm);

            // The confirm button appears only when in/out is "I", type is "P" and transaction
            // status is "I", all ignoring case. Only getInOut() is null-checked, so getType() must
            // be non-null, and getTrxStatus() too whenever the first two match.
            if(item.getInOut() != null && item.getInOut().equalsIgnoreCase("I")
                    && item.getType().equalsIgnoreCase("P")
                    && item.getTrxStatus().equalsIgnoreCase("I")) {
                btnPleaseConfirm.setVisibility(View.VISIBLE);
            }
            else {
                btnPleaseConfirm.setVisibility(View.GONE);
            }

            // The button is never clickable or focusable, so it serves only as an indicator and
            // does not take taps or focus from the row.
            btnPleaseConfirm.setClickable(false);
            btnPleaseConfirm.setFocusable(false);

            TextView lblStatus = holder.findViewById(TextView.class, R.id.lblStatus);
            // Type "P" or "R" shows the text from getTrxTypeStringRes(). Any other type hides the
            // label, so a recycled row does not show old text. getType() is called here for every
            // item row.
            if(item.getType().equalsIgnoreCase("P")
                    || item.getType().equalsIgnoreCase("R")) {
                lblStatus.setVisibility(View.VISIBLE);
                lblStatus.setText(item.getTrxTypeStringRes());
            }
            else {
                lblStatus.setVisibility(View.GONE);
            }
        }

        if(holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) {
            EddaMandate item = (EddaMandate) items.get(position);
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // The header's number is compared with the three section codes. Any other value clears
            // the text, so a recycled header shows nothing stale.
            int code = item.number;

            if ( code == AppConstants.rejectedMandatesCode) {
                lblSectionHeader.setText(R.string.edda_rejected);
            }
            else if(code == AppConstants.pendingMandatesCode) {
                lblSectionHeader.setText(R.string.edda_pending_progress);
            }
            else if(code == AppConstants.activeMandatesCode) {
                lblSectionHeader.setText(R.string.edda_active);
            }
            else
                lblSectionHeader.setText("");
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onClick(int position);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_edda_item;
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
        // Section-header rows (TYPE_HIGHLIGHT) look up lblSectionHeader, so this layout must
        // contain that id.
        return R.layout.listitem_contact_section_header;
    }
}
