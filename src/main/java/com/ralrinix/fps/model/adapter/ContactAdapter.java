/*
 * Binds Payee objects into a contact list with two kinds of row. Section header rows show a title
 * picked from the item's number field. Contact rows show the name, the display number, an icon for
 * the proxy type and a photo loaded through Picasso. BaseRecyclerAdapter supplies the items list,
 * the context and the view holders; this class only names the layouts and fills views in bindItem.
 * No header or footer layout is given.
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
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

/**
 * Payee contact list. Section headers use the layout returned as the highlight layout and are bound
 * as TYPE_HIGHLIGHT.
 */
public class ContactAdapter extends BaseRecyclerAdapter {

    public ContactAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_contact;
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

    /**
     * Dispatches on the holder's view type and leaves any type other than TYPE_HIGHLIGHT or
     * TYPE_DEFAULT unbound. Both branches cast items.get(position) to Payee, so every row, header
     * rows included, must hold a Payee or a ClassCastException is thrown.
     */
    @Override
    protected void bindItem(ItemViewHolder holder, int position) {

        if (holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) { // section header row
            Payee info = (Payee) items.get(position);
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // The header title is chosen by number; any other value clears the text.
            if (info.number == AppConstants.contactNotFoundCode) {
                lblSectionHeader.setText(R.string.pay_contact_search_result_not_found_title);
            } else if (info.number == AppConstants.contactSearchResultCode) {
                lblSectionHeader.setText(R.string.pay_contact_search_result_title);
            } else if (info.number == AppConstants.allContactsCode) {
                lblSectionHeader.setText(R.string.pay_contact_title);
            } else {
                lblSectionHeader.setText("");
            }
        } else if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            Payee info = (Payee) items.get(position);

            holder.findViewById(TextView.class, R.id.lblName).setText(info.getName());
            // TextUtils.isEmpty is true for null as well as for "", so an item with no name
            // collapses the label. The else branch makes the label visible again because a
            // recycled holder may have been hidden by an earlier item.
            if (TextUtils.isEmpty(info.getName())) {
                holder.findViewById(TextView.class, R.id.lblName).setVisibility(View.GONE);
            } else {
                holder.findViewById(TextView.class, R.id.lblName).setVisibility(View.VISIBLE);
            }
            holder.findViewById(TextView.class, R.id.lblNo).setText(info.getDisplayNumber());
            // FPS uses the same phone drawable as PHONE. A type outside the four listed, null
            // included, leaves imgFPSType with whatever image it already had.
            if (info.getType() == Payee.ProxyType.PHONE) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.phone);
            } else if (info.getType() == Payee.ProxyType.EMAIL) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.mail);
            } else if (info.getType() == Payee.ProxyType.FPS) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.phone);
            } else if (info.getType() == Payee.ProxyType.UNKNOWN) {
                holder.findViewById(ImageView.class, R.id.imgFPSType).setImageResource(R.drawable.unknown);
            }

            // getPhotoUri() is the photo source. A null value, or an exception while starting the
            // image request, leaves the default contact drawable in place.
            if (info.getPhotoUri() != null) {
                try {
                    // Picasso loads asynchronously. The contact drawable shows as the placeholder
                    // while loading and again as the error image, so a failed load looks the same
                    // as a contact without a photo.
                    com.squareup.picasso.Picasso.get().load(info.getPhotoUri())
                            .error(R.drawable.contact)
                            .placeholder(R.drawable.contact)
                            .into(holder.findViewById(ImageView.class, R.id.imgPhoto));
                } catch (Exception e) {
                    holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.contact);
                }
            } else {
                holder.findViewById(ImageView.class, R.id.imgPhoto).setImageResource(R.drawable.contact);
            }
        }
    }
}
