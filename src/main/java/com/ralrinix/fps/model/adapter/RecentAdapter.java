/*
 * Shows a list of Payee records as rows with a name, a proxy id and an icon for the proxy type,
 * and filters them by text. The list passed to the constructor is kept in records, which every
 * filter run searches. The filter's publishResults puts its result in items, the list that
 * bindItem and getItem read, and then redraws. When a filter finds nothing, items holds one Payee
 * with the recentNoRecordCode number, which bindItem draws as a "no record" header. updateItems
 * replaces items only, so a later filter still searches the constructor's list.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends BaseRecyclerAdapter implements Filterable
{
    private boolean filtering = false;

    /**
     * The source list for filtering. It is the same object the constructor received, so changes
     * the caller makes to that list show up in the next filter run.
     */
    public ArrayList<Payee> records;

    public RecentAdapter(Context context, ArrayList<Payee> arrayList)
    {
        super(context, arrayList);
        records = arrayList;
    }

    @Override
    protected int getItemLayoutId()
    {
        return R.layout.listitem_tranbank_recent;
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
        // Highlight rows use the section header layout. publishResults produces such a row when a
        // filter result is empty.
        return R.layout.listitem_contact_section_header;
    }

    @Override
    protected void bindItem(ItemViewHolder itemViewHolder, int index)
    {
        // regular row
        if(itemViewHolder.getViewType() == ItemViewHolder.TYPE_DEFAULT)
        {
            // The index comes from items, so after filtering it points into the filtered list, not
            // into records.
            Payee info = (Payee)items.get(index);
            itemViewHolder.findViewById(TextView.class, R.id.lblName).setText(info.getName());
            itemViewHolder.findViewById(TextView.class, R.id.lblNo).setText(info.getContact().proxyId);

            ImageView img = itemViewHolder.findViewById(ImageView.class, R.id.imgFPSType);
            // Made visible on every bind, so a recycled row view always shows its icon.
            img.setVisibility(View.VISIBLE);

            // Picks the icon from the proxy type. FPS reuses the PHONE icon, and a null or
            // unlisted type falls through to the unknown icon.
            if(info.getType() == Payee.ProxyType.PHONE)
            {
                img.setImageResource(R.drawable.phone);
            }
            else if(info.getType() == Payee.ProxyType.EMAIL)
            {
                img.setImageResource(R.drawable.mail);
            }
            else if(info.getType() == Payee.ProxyType.FPS)
            {
                img.setImageResource(R.drawable.phone);
            }
            else if(info.getType() == Payee.ProxyType.UNKNOWN)
            {
                img.setImageResource(R.drawable.unknown);
            }
            else if(info.getType() == Payee.ProxyType.BANK)
            {
                img.setImageResource(R.drawable.bank_ic);
            }
            else if(info.getType() == Payee.ProxyType.CREDIT_CARD)
            {
                img.setImageResource(R.drawable.credit);
            }
            else
            {
                img.setImageResource(R.drawable.unknown);
            }
        }
        // section header row
        else if(itemViewHolder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT)
        {
            Payee info = (Payee)items.get(index);
            TextView lblSectionHeader = itemViewHolder.findViewById(TextView.class, R.id.lblSectionHeader);

            // Only the recentNoRecordCode header gets a text here; other headers keep whatever text
            // the view already had.
            if(info.number == AppConstants.recentNoRecordCode) {
                lblSectionHeader.setText(R.string.general_no_record);
            }
        }
    }

    /**
     * The row shown at the index, from the filter result when one is shown.
     */
    public Payee getItem(int index)
    {
        return (Payee) items.get(index);
    }

    public void updateItems(ArrayList<Payee> arrayList)
    {
        // Only the displayed list changes. records keeps the constructor's list, so the next
        // getFilter run filters that list and replaces what is set here.
        items = arrayList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence)
            {
                FilterResults results = new FilterResults();

                // A null or empty query returns records itself as the result, with count equal to
                // its size. If records is empty, the count is 0, so publishResults still shows the
                // no-record row.
                if(charSequence == null || charSequence.length() == 0)
                {
                    results.count = records.size();
                    results.values = records;
                }
                else
                {
                    List<Payee> listInfo = new ArrayList<>();
                    // The pattern and each field are uppercased before contains, so the match
                    // ignores case. For example, the query "ali" matches a name "Alice" because
                    // "ALICE" contains "ALI".
                    String filterPattern = charSequence.toString().toLowerCase();

                    for (Payee info : records) {
                        // A payee is kept if the query appears anywhere in its name, its proxy id
                        // or its proxy id type. Records keep their original order.
                        if(info.getName().toUpperCase().contains(filterPattern.toString().toUpperCase()) ||
                                info.getContact().proxyId.toUpperCase().contains(filterPattern.toString().toUpperCase()) ||
                                info.getContact().proxyIdType.toUpperCase().contains(filterPattern.toString().toUpperCase()))
                        {
                            listInfo.add(info);
                        }
                    }

                    results.count = listInfo.size();
                    results.values = listInfo;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {

                // A non-empty result replaces items. An empty result never yields an empty list: a
                // single recentNoRecordCode header row is shown, which bindItem renders as "no
                // record".
                if(filterResults.count > 0)
                {
                    // The cast holds because performFiltering stores an ArrayList in both
                    // branches: records, or the new listInfo.
                    items = (ArrayList<Payee>) filterResults.values;
                }
                else
                {
                    Payee continueScanInfo = new Payee();
                    continueScanInfo.highlighted = true;
                    continueScanInfo.number = AppConstants.recentNoRecordCode;

                    items = new ArrayList<Payee>();
                    items.add(continueScanInfo);
                }

                // Runs in both branches, so the list redraws whether it got real rows or the
                // single no-record row.
                notifyDataSetChanged();
            }
        };
    }
}
