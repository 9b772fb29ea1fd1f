/*
 * Lists messages, one row each, showing the creation time formatted by FpsUtils.formatDateTime and
 * the subject. The subject is bold while the message is unread. Only item rows are bound, and the
 * header, footer and highlight layout ids are all 0.
 */
package com.ralrinix.fps.model.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class MessageAdapter extends BaseRecyclerAdapter {

    public MessageAdapter(Context context, ArrayList itemList) {
        super(context, itemList);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.listitem_message;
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
            Message item = (Message) items.get(position);

            holder.findViewById(TextView.class, R.id.lblDate).setText(FpsUtils.formatDateTime(item.getCreateTime()));
            holder.findViewById(TextView.class, R.id.lblMessage).setText(item.getSubject());
            // The typeface is set on both paths because holders are reused: without the NORMAL
            // branch, a read message could keep the bold left by an unread one bound earlier.
            // Passing null as the typeface keeps the default family with the given style.
            if (!item.isRead()) holder.findViewById(TextView.class, R.id.lblMessage).setTypeface(null, Typeface.BOLD);
            else holder.findViewById(TextView.class, R.id.lblMessage).setTypeface(null, Typeface.NORMAL);
        }
    }
}
