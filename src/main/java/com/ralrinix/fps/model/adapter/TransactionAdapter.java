/*
 * Draws Transaction rows. A default row shows the date, the counterpart name, the currency and
 * amount, the status, a direction label and an icon chosen by trxType, and is then restyled by
 * direction. A highlight row shows a section header whose text comes from the transaction's
 * number. Row views are recycled, so every bind resets the pocket icon, the period and sub-status
 * labels, and any pending Picasso photo load before it sets them again. lookupEnabled, set through
 * setLookupEnabled, decides whether type "01" rows replace the name and photo with a contact found
 * by proxy id.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.Transaction;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class TransactionAdapter extends BaseRecyclerAdapter {
    /**
     * Off by default. It only affects trxType "01" rows, and since setLookupEnabled does not
     * notify, rows already bound keep their old look until they are bound again.
     */
    private boolean lookupEnabled = false;

    public TransactionAdapter(Context context, ArrayList<Transaction> arrayList)
    {
        super(context, arrayList);
    }

    @Override
    protected int getItemLayoutId()
    {
        return R.layout.listitem_transaction;
    }

    @Override
    protected int getHeaderLayoutId()
    {
        return 0;
    }

    @Override
    protected int getFooterLayoutId()
    {
        return 0;
    }

    @Override
    protected int getHighlightLayoutId()
    {
        return R.layout.listitem_contact_section_header;
    }

    @Override
    protected void bindItem(ItemViewHolder itemViewHolder, int index)
    {
        // regular row
        if(itemViewHolder.getViewType() == ItemViewHolder.TYPE_DEFAULT)
        {
            Transaction transaction = (Transaction)items.get(index);

            TextView lblDate = itemViewHolder.findViewById(TextView.class, R.id.lblDate);
            lblDate.setText(transaction.getFormattedTrxDate());

            TextView lblName = itemViewHolder.findViewById(TextView.class, R.id.lblName);
            lblName.setText(transaction.getCpFullName());

            TextView lblDollarSign = itemViewHolder.findViewById(TextView.class, R.id.lblDollarSign);
            lblDollarSign.setText(transaction.getCcy());

            TextView lblDollar = itemViewHolder.findViewById(TextView.class, R.id.lblDollar);
            // A null amount is shown as the formatted "0". The "I" and "O" direction branches
            // below overwrite this text, and a null or empty direction clears it.
            lblDollar.setText(FpsUtils.formatAmount(transaction.getAmount() != null ? transaction.getAmount().toString() : "0"));

            TextView lblStatus = itemViewHolder.findViewById(TextView.class, R.id.lblStatus);
            lblStatus.setText(transaction.getStatusLabelRes());

            ImageView imgPhoto = itemViewHolder.findViewById(ImageView.class, R.id.imgPhoto);

            TextView groupLabel = itemViewHolder.findViewById(TextView.class, R.id.lblPayDirect);
            groupLabel.setText(transaction.getDirectionLabelRes());

            TextView lblSubStatus = itemViewHolder.findViewById(TextView.class, R.id.lblSubStatus);
            TextView lblPeriod = itemViewHolder.findViewById(TextView.class, R.id.lblPeriod);
            LinearLayout llContent = itemViewHolder.findViewById(LinearLayout.class, R.id.llContent);
            ImageView imgSmallPocket = itemViewHolder.findViewById(ImageView.class, R.id.imgSmallPocket);

            // Reset on every bind because a recycled view keeps the last row's state. The pocket
            // icon becomes visible again only for incoming rows with "GR" in their reference, and
            // this method never makes lblPeriod or lblSubStatus visible.
            imgSmallPocket.setVisibility(View.INVISIBLE);
            lblPeriod.setVisibility(View.GONE);
            lblSubStatus.setVisibility(View.GONE);

            // Load photo according to trxType, after dropping a photo load still pending for a
            // row this view showed before.
            com.squareup.picasso.Picasso.get().cancelRequest(imgPhoto);
            // trxType picks the icon: "01" shows a contact with optional lookup, "02" shows the
            // edda icon, "03" and "04" show the refund icon, "05" shows an icon by country, and
            // any other code shows the plain contact icon.
            String trxType = transaction.getTrxType();

            if (trxType.equalsIgnoreCase("01")) {

                imgPhoto.setImageResource(R.drawable.contact);
                // The lookup runs only when it is enabled and both the proxy id and its type are
                // non-empty, although only the proxy id is passed to findContactByQuery.
                if (lookupEnabled && !TextUtils.isEmpty(transaction.getCpProxyId()) && !TextUtils.isEmpty(transaction.getCpProxyIdType()))
                {
                    Payee info = FpsUtils.findContactByQuery(context,transaction.getCpProxyId());
                    // The counterpart name from the transaction stays unless the contact found has
                    // a non-empty name.
                    if(!TextUtils.isEmpty(info.getName()))
                    {
                        lblName.setText(info.getName());
                    }

                    if(!TextUtils.isEmpty(info.getPhotoUri()))
                    {
                        // The load is asynchronous and shows the contact icon while loading and on
                        // error. The cancelRequest at the top of this bind keeps a late result
                        // from landing in a view that has since been reused for another row.
                        com.squareup.picasso.Picasso.get().load(info.getPhotoUri())
                                .error(R.drawable.contact)
                                .placeholder(R.drawable.contact)
                                .into(imgPhoto);
                    }
                }
            }
            else if(trxType.equalsIgnoreCase("02"))
            {
                imgPhoto.setImageResource(R.drawable.tr_edda);
            }
            else if(trxType.equalsIgnoreCase("04"))
            {
                imgPhoto.setImageResource(R.drawable.tr_refund);
            }
            else if(trxType.equalsIgnoreCase("03"))
            {
                imgPhoto.setImageResource(R.drawable.tr_refund);
            }
            else if(trxType.equalsIgnoreCase("05"))
            {
                // For type "05", the Philippines and Indonesia country codes get their own icons,
                // and an empty or other country gets the plain contact icon.
                if(!TextUtils.isEmpty(transaction.getCountry()))
                {
                    if(transaction.getCountry().equalsIgnoreCase(Country.COUNTRY_PHL))
                    {
                        imgPhoto.setImageResource(R.drawable.contact_php);
                    }
                    else if(transaction.getCountry().equalsIgnoreCase(Country.COUNTRY_IDN))
                    {
                        imgPhoto.setImageResource(R.drawable.contact_idn);
                    }
                    else
                    {
                        imgPhoto.setImageResource(R.drawable.contact);
                    }
                }
                else
                {
                    imgPhoto.setImageResource(R.drawable.contact);
                }

            }
            else
            {
                imgPhoto.setImageResource(R.drawable.contact);
            }

            // With no direction, the label and amount are blanked, but control falls through to
            // the shared block below, so the views stay visible.
            if ((transaction.getDirection() == null) || (transaction.getDirection().isEmpty()))
            {
                groupLabel.setText("");
                lblDollar.setText("");
            }
            else if (transaction.getDirection().equalsIgnoreCase("I"))
            {
                // Incoming rows get a "+" currency prefix and the transaction_in colour.
                groupLabel.setText(R.string.tran_from);
                lblDollar.setText(FpsUtils.formatAmount(String.valueOf(transaction.getAmount())));
                lblDollarSign.setText("+" + transaction.getCcy());
                lblDollar.setTextColor(ContextCompat.getColor(context, R.color.transaction_in));
                lblDollarSign.setTextColor(ContextCompat.getColor(context, R.color.transaction_in));

                // Set here because this branch returns before the shared visibility block at the
                // end.
                lblDollarSign.setVisibility(View.VISIBLE);
                imgPhoto.setVisibility(View.VISIBLE);
                groupLabel.setVisibility(View.VISIBLE);
                llContent.setPadding(10,0,0,0);

                // incoming transactions of type 02 are shown as outgoing
                if (trxType.equalsIgnoreCase("02"))
                {
                    groupLabel.setText(R.string.tran_to);
                    lblDollarSign.setText("-" + transaction.getCcy());
                    lblDollar.setTextColor(ContextCompat.getColor(context, R.color.transaction_out));
                    lblDollarSign.setTextColor(ContextCompat.getColor(context, R.color.transaction_out));
                }

                // "GR" may appear anywhere in the display reference. Only this incoming branch can
                // show the pocket icon.
                if (transaction.getDisplayTrxRef().contains("GR"))
                {
                    imgSmallPocket.setVisibility(View.VISIBLE);
                }
                return;
            }
            else if (transaction.getDirection().equalsIgnoreCase("O"))
            {
                // Outgoing rows get a "-" currency prefix and the transaction_out colour, then
                // fall through to the shared block below.
                groupLabel.setText(R.string.tran_to);
                lblDollar.setText(FpsUtils.formatAmount(String.valueOf(transaction.getAmount())));
                lblDollarSign.setText("-" + transaction.getCcy());
                lblDollar.setTextColor(ContextCompat.getColor(context, R.color.transaction_out));
                lblDollarSign.setTextColor(ContextCompat.getColor(context, R.color.transaction_out));
            }
            else
            {
                // Any direction other than empty, "I" or "O" shows a blue amount with no currency,
                // photo or direction label.
                lblPeriod.setTextColor(ContextCompat.getColor(context, R.color.blueTextColor));
                lblDollar.setTextColor(ContextCompat.getColor(context, R.color.blueTextColor));
                lblDollarSign.setTextColor(ContextCompat.getColor(context, R.color.blueTextColor));

                lblDollarSign.setVisibility(View.GONE);
                imgPhoto.setVisibility(View.GONE);
                groupLabel.setVisibility(View.GONE);
                // The return skips the shared block, which would otherwise make the hidden views
                // visible again. llContent's padding is not changed on this path.
                return;

            }

            // Reached only for a null or empty direction and for "O". It undoes the hiding a
            // recycled view may carry from an earlier row with an unrecognised direction.
            lblDollarSign.setVisibility(View.VISIBLE);
            imgPhoto.setVisibility(View.VISIBLE);
            groupLabel.setVisibility(View.VISIBLE);
            llContent.setPadding(10,0,0,0);
        }
        // section header row
        else if(itemViewHolder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT)
        {
            Transaction transaction = (Transaction)items.get(index);
            TextView titleTextView = itemViewHolder.findViewById(TextView.class, R.id.lblSectionHeader);
            // The header text resource is looked up from the row's number through statusTextRes.
            titleTextView.setText(transaction.statusTextRes(transaction.number));
        }
    }

    public void setLookupEnabled(boolean lookupEnabled)
    {
        this.lookupEnabled = lookupEnabled;
    }
}
