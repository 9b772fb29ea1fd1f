/*
 * Shows a searchable list of banks by name. The constructor's list stays in allBanks as the search
 * source, while items holds what is displayed. The Filter matches each bank's toString() against
 * the query, ignoring case, and publishResults swaps items in. An empty result becomes a single
 * highlighted placeholder, which the section-header layout renders as a no-record message.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Bank;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

public class BankSearchAdapter extends BaseRecyclerAdapter implements Filterable {
    /**
     * Keeps the constructor's list as the full search source. items is replaced by each filter
     * result, but allBanks is not.
     */
    public ArrayList<Bank> allBanks;

    /**
     * The raw list must hold Bank objects. It becomes both the displayed list and allBanks, so the
     * two are one instance until a filter or updateItems replaces items.
     */
    public BankSearchAdapter(Context context, ArrayList items) {
        super(context, items);

        this.allBanks = items;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        // TYPE_DEFAULT: item row, TYPE_HIGHLIGHT: section header
        if(holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            Bank bank = (Bank) items.get(position);
            TextView lblBankName = holder.findViewById(TextView.class, R.id.lblBankName);
            lblBankName.setText(bank.getBankName());
        }
        else if(holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) {
            Bank bank = (Bank) items.get(position);
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // Only the no-match placeholder, whose number is bankNoRecordCode, sets the
            // no-record text.
            if(bank.number == AppConstants.bankNoRecordCode)
                lblSectionHeader.setText(R.string.general_no_record);
        }
    }

    /**
     * Replaces only the displayed list. Later filtering still searches allBanks, the list passed to
     * the constructor.
     */
    public void updateItems(ArrayList<Bank> items) {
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

                // A null or empty query returns allBanks itself, not a copy, so publishing it
                // restores the full list.
                if(charSequence != null && charSequence.length() != 0) {
                    ArrayList<Bank> tempList=new ArrayList<>();
                    // The lowercasing here is undone by uppercasing both sides below, so matching
                    // ignores case. For example, the query "north" matches a bank whose toString()
                    // contains "North Bank".
                    String charString = charSequence.toString().toLowerCase();

                    //search content in bank list
                    for(Bank banks:allBanks){
                        // Matching uses toString(), not getBankName(), so the search sees whatever
                        // text Bank.toString() returns.
                        if(banks.toString().toUpperCase().contains(charString.toUpperCase())){
                            tempList.add(banks);
                        }
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    filterResults.count = allBanks.size();
                    filterResults.values = allBanks;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // With no match, items becomes a single highlighted placeholder Bank whose number
                // is bankNoRecordCode, shown as the no-record header.
                if(filterResults.count > 0) {
                    // This cast relies on performFiltering always storing an ArrayList of Bank in
                    // values, which both of its branches do.
                    items = (ArrayList<Bank>) filterResults.values;
                }
                else {
                    Bank highlightItem = new Bank();
                    highlightItem.highlighted = true;
                    highlightItem.number = AppConstants.bankNoRecordCode;
                    items = new ArrayList<>();
                    items.add(highlightItem);
                }

                // A full refresh is needed because items now refers to a different list object.
                BankSearchAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the displayed list. After a search with no match, this is the one-item placeholder
     * list rather than real results.
     */
    public ArrayList<Bank> getItems() {
        return items;
    }
}
