/*
 * Shows a list of LabelItem states and narrows it with the Filter from getFilter. The filter
 * always searches allStates. publishResults replaces the inherited items with the matches, or with
 * a single highlighted placeholder when nothing matches. bindItem then renders item rows as labels
 * and highlight rows as section headers. Only item rows set text into lblBankName.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.LabelItem;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable list of states. allStates keeps the list given to the constructor, while the
 * inherited items holds what is currently shown. It reuses the bank row layout.
 */
public class StateSearchAdapter extends BaseRecyclerAdapter implements Filterable {

    /**
     * Public, and the same list object that was passed to the constructor, so any edit the caller
     * makes to that list changes what later searches see.
     */
    public ArrayList<LabelItem> allStates;

    public StateSearchAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
        // Every filter pass searches allStates rather than items, so widening a query after
        // narrowing it brings earlier matches back.
        this.allStates = itemList;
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
    protected void bindItem(ItemViewHolder holder, int position) {

        // title stays "" unless an item row sets it. bankNameLabel is assigned only on the item
        // path, which is the only path that reaches the final setText.
        String title = "";
        TextView bankNameLabel = null;

        // Only TYPE_DEFAULT and TYPE_HIGHLIGHT rows are bound; any other row type returns with
        // nothing set.
        if (holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) { // item row
            // Every item must be a LabelItem, and any other type fails this cast.
            LabelItem state = (LabelItem)items.get(position);
            bankNameLabel = holder.findViewById(TextView.class, R.id.lblBankName);
            title = state.getLabel();
        } else if (holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) { // section header row
            LabelItem header = (LabelItem)items.get(position);
            TextView lblHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // A header whose number is stateNoRecordCode is the placeholder added by
            // publishResults when a search matches nothing, so it shows the no-record text.
            if (header.number == AppConstants.stateNoRecordCode) {
                lblHeader.setText(R.string.general_no_record);
                return;
            } else {
                // Other headers get an empty label so a recycled view does not keep old text.
                title = "";
                lblHeader.setText(title);
                return;
            }
        } else {
            return;
        }
        // Only the item branch reaches this line, because every other branch returns first, so
        // bankNameLabel is non-null here.
        bankNameLabel.setText(title);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs performFiltering on a worker thread, so this method reads allStates
                // and never touches items. publishResults then applies the result on the UI
                // thread.
                final FilterResults results = new FilterResults();
                // A null or empty query shows the full list.
                if (constraint == null || constraint.length() == 0) {
                    results.values = allStates;
                    results.count = allStates.size();
                } else {
                    final List<LabelItem> filteredValues = new ArrayList<>();
                    // searchStr is lower-cased here and upper-cased again inside the loop; only
                    // the upper-case comparison decides a match.
                    final String searchStr = constraint.toString().toLowerCase();
                    for (LabelItem label : allStates) {
                        // Matching runs on LabelItem.toString(), not getLabel(), and ignores case
                        // because both sides are upper-cased; "abc" matches "ABC Bank".
                        if (label.toString().toUpperCase().contains(searchStr.toUpperCase())) {
                            filteredValues.add(label);
                        }
                    }
                    // An empty filteredValues gives a count of 0, which publishResults turns into
                    // the placeholder row.
                    results.values = filteredValues;
                    results.count = filteredValues.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // If allStates is empty, an empty query also has a count of 0, so it also shows
                // the no-record placeholder.
                if (results.count > 0) {
                    // For an empty query this makes items the allStates list itself.
                    items = (ArrayList<LabelItem>) results.values;
                } else {
                    // When nothing matches, the list shows a single placeholder tagged
                    // stateNoRecordCode, which the section-header branch of bindItem renders as
                    // the no-record row.
                    LabelItem placeholder = new LabelItem();
                    placeholder.highlighted = true;
                    placeholder.number = AppConstants.stateNoRecordCode;
                    items = new ArrayList<>();
                    items.add(placeholder);
                }
                // Called on every publish, so the whole list is redrawn even when the matches have
                // not changed.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Replaces only the shown list; allStates is unchanged, so the next filter still searches the
     * constructor's list.
     */
    public void setItems(ArrayList<LabelItem> itemList) {
        // The given list becomes items directly, and the next filter pass replaces it again.
        items = itemList;
        notifyDataSetChanged();
    }

    public ArrayList<LabelItem> getItems() {
        // Returns the live list, which after an empty query may be allStates itself, or may be the
        // one-element placeholder list.
        return items;
    }
}
