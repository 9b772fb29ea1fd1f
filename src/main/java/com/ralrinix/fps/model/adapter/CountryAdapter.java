/*
 * Shows a searchable list of countries, each row with the localized name, the country code and a
 * flag. allItems is the search source and items the displayed list. The Filter matches each
 * country's toString(), ignoring case, and publishResults swaps items in, using a one-item
 * highlighted placeholder when nothing matches. Unlike the other search adapters, updateItems
 * replaces both lists, so later searches run over the new data.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.utils.AppConstants;

import java.util.ArrayList;

/**
 * Adapter for Country List
 */
public class CountryAdapter extends BaseRecyclerAdapter implements Filterable {

    /**
     * Filtering reads allItems, the full list, not items, the list currently displayed.
     */
    private ArrayList<Country> allItems;

    /**
     * Both fields start as the same list instance, and the raw list must hold Country objects.
     */
    public CountryAdapter(Context context, ArrayList items) {
        super(context, items);
        this.allItems = items;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position) {
        // TYPE_DEFAULT: item row, TYPE_HIGHLIGHT: section header
        if(holder.getViewType() == ItemViewHolder.TYPE_DEFAULT) {
            Country country = (Country) items.get(position);
            TextView lblCountryName = holder.findViewById(TextView.class, R.id.lblCountryName);
            // Row text is the resolved name, then " - ", then the code; for example, name N and
            // code C give "N - C".
            lblCountryName.setText(context.getString(country.getCountryNameStringRes()) + " - " + country.getCountryCode());

            ImageView imgViewFlag = holder.findViewById(ImageView.class, R.id.imgFlag);
            imgViewFlag.setImageResource(country.getFlagRes());
        }
        else if(holder.getViewType() == ItemViewHolder.TYPE_HIGHLIGHT) {
            Country country = (Country) items.get(position);
            TextView lblSectionHeader = holder.findViewById(TextView.class, R.id.lblSectionHeader);
            // This adapter marks its no-match placeholder with countryNoRecordCode, not
            // bankNoRecordCode. Other headers are cleared.
            if(country.number == AppConstants.countryNoRecordCode)
                lblSectionHeader.setText(R.string.general_no_record);
            else
                lblSectionHeader.setText("");
        }
    }

    /**
     * This also resets the search source, so later queries search only the new list. Passing a
     * filtered result here would narrow every later search to that result.
     */
    public void updateItems(ArrayList<Country> items) {
        this.items = items;
        this.allItems = items;
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_emq_country;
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

                // The search runs over the full list, whatever publishResults left in items, and an
                // empty query returns the full list.
                if(charSequence != null && charSequence.length() != 0) {
                    ArrayList<Country> tempList=new ArrayList<>();
                    // Uppercasing both sides below undoes this lowercasing, so matching ignores
                    // case either way.
                    String charString = charSequence.toString().toLowerCase();

                    //search content in country list
                    for(Country country:allItems){
                        // Matching uses Country.toString(), so the searchable text is whatever
                        // that method returns, not necessarily the displayed row text.
                        if(country.toString().toUpperCase().contains(charString.toUpperCase())){
                            tempList.add(country);
                        }
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    // An empty query yields allItems itself, so the displayed list and the search
                    // source become one instance again.
                    filterResults.count = allItems.size();
                    filterResults.values = allItems;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // With no match, items becomes a single highlighted placeholder Country whose
                // number is countryNoRecordCode. Later searches still run over the full list.
                if(filterResults.count > 0) {
                    // This cast assumes values holds an ArrayList of Country, which both branches
                    // of performFiltering store.
                    items = (ArrayList<Country>) filterResults.values;
                }
                else {
                    Country highlightedItem = new Country();
                    highlightedItem.highlighted = true;
                    highlightedItem.number = AppConstants.countryNoRecordCode;
                    items = new ArrayList<>();
                    items.add(highlightedItem);
                }

                CountryAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the displayed list, which may be the placeholder list after a search with no match.
     */
    public ArrayList<Country> getItems() {
        return items;
    }
}
