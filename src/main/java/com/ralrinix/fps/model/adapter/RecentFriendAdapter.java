/*
 * Binds recent payees into rows that show a photo, a name and a proxy-type badge. The photo is
 * loaded through Picasso, and when a device contact has the same display number, that contact's
 * name is shown instead. Clicks go through private handlers to the single OnItemActionListener
 * that callers set with setOnItemClickListener. The cancel icon appears only while selectMode is
 * true, and because a row reads the flag only when it is bound, callers must refresh the list
 * after calling setSelectMode for the change to appear.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

/**
 * Recent payees of the pay screen, from the friend list. Photo taps, long presses and cancel taps
 * are forwarded to OnItemActionListener, and the cancel icon shows only in select mode.
 */
public class RecentFriendAdapter extends BaseRecyclerAdapter {

    /**
     * onCancel and onPhoto receive the position captured at bind time; onPhotoLongPress carries no
     * position.
     */
    public interface OnItemActionListener {
        void onCancel(int position);
        void onPhoto(int position);
        void onPhotoLongPress();
    }

    /**
     * Stays null until setOnItemClickListener is called; every handler checks for null, so taps
     * before then do nothing.
     */
    private OnItemActionListener listener = null;
    /**
     * Read in bindItem to decide whether the cancel icon is visible.
     */
    private boolean selectMode = false;

    public RecentFriendAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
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

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {

        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            // Every item must be a Payee, and any other object in the list fails this cast.
            Payee payee = (Payee) items.get(position);

            ImageView imgPhoto = holder.findViewById(ImageView.class, R.id.imgPhoto);
            // These lambdas capture the position passed to this bind and report that index until
            // the row is bound again.
            imgPhoto.setOnClickListener(v -> onPhotoClick(position, v));
            imgPhoto.setOnLongClickListener(v -> onPhotoLongPressed(v));
            ImageView imgCancel = holder.findViewById(ImageView.class, R.id.imgCancel);
            // INVISIBLE rather than GONE keeps the icon's space, so toggling select mode does not
            // shift the row layout.
            imgCancel.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
            imgCancel.setOnClickListener(v -> onCancelClick(position, v));

            // A null photo URI, or an exception while starting the load, falls back to recent_fd.
            if (payee.getPhotoUri() != null) {
                try {
                    // Picasso loads asynchronously: the placeholder shows at once, and a failed
                    // download shows contact rather than recent_fd. The catch covers only errors
                    // raised while the request is being started.
                    com.squareup.picasso.Picasso.get().load(payee.getPhotoUri())
                            .error(R.drawable.contact)
                            .placeholder(R.drawable.recent_fd)
                            .into(holder.findViewById(ImageView.class, R.id.imgPhoto));
                } catch (Exception e) {
                    holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.recent_fd);
                }
            } else {
                holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.recent_fd);
            }

            // The payee name is set first, so it stays on screen whenever no non-empty local name
            // is found.
            holder.findViewById(TextView.class, R.id.lblName).setText(payee.getName());
            // When a device contact matches the display number, its name replaces the payee name.
            // The lookup result is used without a null check, and an empty local name keeps the
            // payee name.
            if (!TextUtils.isEmpty(payee.getDisplayNumber())) {
                // This lookup runs during binding, so every time a row is bound, including when it
                // scrolls back into view, it costs one address-book query.
                Payee localContact = FpsUtils.findContactByQuery(context, payee.getDisplayNumber());
                if ((!TextUtils.isEmpty(localContact.getName()))) {
                    holder.findViewById(TextView.class, R.id.lblName).setText(localContact.getName());
                }
            }

            // Any other type shows the unknown badge.
            if (payee.getType() == Payee.ProxyType.PHONE) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.round_phone);
            } else if (payee.getType() == Payee.ProxyType.EMAIL) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.round_mail);
            } else if (payee.getType() == Payee.ProxyType.FPS) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.round_fps);
            } else {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.unknown);
            }
        }
    }

    private void onPhotoClick(int position, View v) {
        if (listener != null)
            listener.onPhoto(position);
    }

    private void onCancelClick(int position, View v) {
        if (listener != null) {
            listener.onCancel(position);
        }
    }

    private boolean onPhotoLongPressed(View v) {
        // Because the long press is not consumed, lifting the finger also fires the click, so
        // onPhoto follows onPhotoLongPress.
        if (listener != null)
            listener.onPhotoLongPress();
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Replaces any earlier listener, and passing null stops all forwarding.
     */
    public void setOnItemClickListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the flag; rows show or hide the cancel icon when they are next bound.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }
}
