package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Option;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

public class BankListAdapter extends BaseRecyclerAdapter implements Filterable {
    /**
     * Keeps the constructor's list as the full search source. items is replaced by each filter
     * result, but allItems is not.
     */
    public ArrayList<Option> allItems;

    public BankListAdapter(Context context, ArrayList items) {
        super(context, items);

        this.allItems = items;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        // TYPE_DEFAULT: item row, TYPE_HIGHLIGHT: section header
        if(holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            Option bank = (Option) items.get(position);
            TextView lblBankName = holder.findViewById(TextView.class, R.id.lblBankName);
            lblBankName.setText(bank.getName());
        }
        else if(holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) {
            Option bank = (Option) items.get(position);
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // The placeholder with bankNoRecordCode gets the no-record text. Every other header
            // is cleared so a recycled view shows nothing stale.
            if(bank.number == AppConstants.bankNoRecordCode)
                lblSectionHeader.setText(R.string.general_no_record);
            else
                lblSectionHeader.setText("");
        }
    }

    /**
     * Replaces only the displayed list. Later filtering still searches allItems, the list passed to
     * the constructor.
     */
    public void updateItems(ArrayList<Option> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_emq_bank;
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
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                // A null or empty query restores the full list.
                if(charSequence != null && charSequence.length() != 0) {
                    ArrayList<Option> tempList=new ArrayList<>();
                    String charString = charSequence.toString().toLowerCase();

                    //search content in bank list
                    for(Option bank:allItems){
                        // Both sides are upper-cased, so matching on Option.toString() ignores
                        // case. Example: "ab" matches a toString of "xAbc".
                        if(bank.toString().toUpperCase().contains(charString.toUpperCase())){
                            tempList.add(bank);
                        }
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    filterResults.count = allItems.size();
                    filterResults.values = allItems;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // With no match, items becomes a single highlighted placeholder Option whose
                // number is bankNoRecordCode, shown as the no-record header.
                if(filterResults.count > 0) {
                    items = (ArrayList<Option>) filterResults.values;
                }
                else {
                    Option highlightedItem = new Option();
                    highlightedItem.highlighted = true;
                    highlightedItem.number = AppConstants.bankNoRecordCode;
                    items = new ArrayList<>();
                    items.add(highlightedItem);
                }

                BankListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    public ArrayList<Option> getItems() {
        return items;
    }
}
