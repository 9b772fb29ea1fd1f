/*
 * Shows Payee items as rows with a photo chosen by country, the payee name, a bank badge and an
 * optional cancel icon. Taps and long presses on the photo, and taps on the cancel icon, all go to
 * one ContactActionListener. showCancel decides on each bind whether the cancel icon is visible.
 * Only default rows are bound, and there are no header, footer or highlight layouts.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.Payee;

import java.util.ArrayList;

/**
 * Adapter for Contact List
 */
public class RecentContactAdapter extends BaseRecyclerAdapter {
    /**
     * Optional; each handler below does nothing while it is null.
     */
    private ContactActionListener listener = null;
    /**
     * Read only during bind. setShowCancel does not refresh the list, so a new value reaches rows
     * only as they are next bound.
     */
    private boolean showCancel = false;

    public RecentContactAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    private void handleCancel(int position, View view) {
        if(listener != null) {
            listener.onCancelClick(position);
        }
    }

    private boolean handlePhotoLongPress(View view) {
        if(listener != null) {
            listener.onPhotoLongPress();
        }

        // Returning false reports the long press as not consumed to the view system.
        return false;
    }

    private void handlePhotoClick(int position, View view) {
        if(listener != null) {
            listener.onPhotoClick(position);
        }
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            // Items must be Payee; the cast fails for any other type.
            Payee payee = (Payee) items.get(position);
            ImageView imgViewContact = holder.findViewById(ImageView.class, R.id.imgPhoto);
            // The lambdas capture the position at bind time, so the listener receives that index
            // even if items later shift without a rebind.
            imgViewContact.setOnClickListener(view -> {
                handlePhotoClick(position, view);
            });
            imgViewContact.setOnLongClickListener(view -> {
                return handlePhotoLongPress(view);
            });

            ImageView imgViewCancel = holder.findViewById(ImageView.class, R.id.imgCancel);
            // INVISIBLE, not GONE, keeps the icon's space, so the row layout does not change when
            // cancel mode is toggled.
            imgViewCancel.setVisibility(showCancel? View.VISIBLE : View.INVISIBLE);
            imgViewCancel.setOnClickListener(view -> {
                handleCancel(position, view);
            });

            // getContact() must be non-null. Only the constructors taking a Friend set it, so
            // payees built from type, name and number cannot appear here.
            if(TextUtils.isEmpty(payee.getContact().country))
                holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.recent_fd);
            else {
                // The country is matched ignoring case. An empty or other country shows recent_fd.
                if(payee.getContact().country.equalsIgnoreCase(Country.COUNTRY_PHL))
                    holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.recent_php);
                else if(payee.getContact().country.equalsIgnoreCase(Country.COUNTRY_IDN))
                    holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.recent_idn);
                else
                    holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.recent_fd);
            }

            TextView lblName = holder.findViewById(TextView.class, R.id.lblName);
            lblName.setText(payee.getName());

            ImageView imgFPSType = holder.findViewById(ImageView.class, R.id.imgFPSType);
            // Every row gets the same round bank badge, whatever the payee.
            imgFPSType.setImageResource(R.drawable.round_bank);
        }
    }

    public void setOnItemClickListener(ContactActionListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * onPhotoLongPress passes no position, unlike the two click callbacks.
     */
    public interface ContactActionListener {
        void onPhotoLongPress();
        void onCancelClick(int position);
        void onPhotoClick(int position);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_recent_paid_personal_contact;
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

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public boolean isShowCancel() {
        return showCancel;
    }
}
