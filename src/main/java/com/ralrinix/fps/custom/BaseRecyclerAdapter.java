/*
 * Adapts a list of arbitrary objects to a RecyclerView, with an optional header row before the
 * items, an optional footer row after them, and a separate layout for highlighted ListItem rows.
 * Subclasses supply the four layout ids and bindItem. getItemCount, getItemViewType and
 * getRealPosition apply the same one-row header offset, so adapter positions map to list indexes.
 * createItemViewHolder inflates the layout for each view type, and bindViewHolder attaches click
 * handlers before handing off to bindItem. attachScrollListener watches a linear layout manager
 * and calls the load-more listener near the end of the list while loadMoreStopped is false.
 */
package com.ralrinix.fps.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Rows are an optional header at position 0, then items, then an optional footer. A layout id of 0
 * means no header or footer. The footer shows only while load-more is not stopped.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter
{
    /**
     * This starts true, which hides the footer and blocks onLoadMore. allowLoadMore sets it
     * false.
     */
    protected boolean loadMoreStopped = true;
    /**
     * Used by createItemViewHolder to obtain the LayoutInflater for every row.
     */
    protected Context context;
    /**
     * The caller's list object itself, not a copy; with a header, adapter row n reads items.get(n
     * - 1).
     */
    protected ArrayList items;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnLoadMoreListener loadMoreListener;
    private OnScrollListener scrollListener;
    /**
     * Number of rows from the end within which scrolling triggers load-more; the example in
     * attachScrollListener uses it.
     */
    private int visibleThreshold = 2;
    /**
     * Written only by the scroll callback, each time it runs, from the layout manager's current
     * values.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * When false, bindViewHolder installs no click or long-click handlers at all.
     */
    private boolean clickable = true;

    public BaseRecyclerAdapter(Context context, ArrayList items)
    {
        this.context = context;
        this.items = items;
    }

    public BaseRecyclerAdapter(Context context, ArrayList items, boolean clickable)
    {
        this.context = context;
        this.items = items;
        this.clickable = clickable;
    }

    protected abstract int getHeaderLayoutId();

    /**
     * Removes the header row from an adapter position: with a header, position 3 gives items index
     * 2, the header itself gives -1, and a shown footer gives items.size().
     */
    public int getRealPosition(int position)
    {
        return getHeaderLayoutId() != 0 ? position - 1 : position;
    }

    protected abstract int getItemLayoutId();

    @Override
    public int getItemCount()
    {
        // Example: a header, 10 items and a shown footer give 10 + 2 = 12 rows; after stopLoadMore
        // the footer drops out and the count is 11.
        int offset = 0;

        if (this.getHeaderLayoutId() != 0)
        {
            offset += 1;
        }

        if (this.getFooterLayoutId() != 0 && !loadMoreStopped)
        {
            offset += 1;
        }

        return this.items.size() + offset;
    }

    @Override
    public int getItemViewType(int position)
    {
        int offset = 0;

        if (this.getHeaderLayoutId() != 0)
        {
            offset = 1;
        }

        // The header is tested first, so with no header layout, position 0 falls through and is
        // read as the first item.
        if (this.isHeader(position) && this.getHeaderLayoutId() != 0)
        {
            return ItemViewHolder.TYPE_HEADER;
        }
        else if (this.isFooter(position) && this.getFooterLayoutId() != 0 && !loadMoreStopped)
        {
            return ItemViewHolder.TYPE_FOOTER;
        }
        else
        {
            // check object instance
            if (this.items.get(position - offset) instanceof ListItem)
            {
                ListItem item = (ListItem) this.items.get(position - offset);

                if (item.highlighted)
                {
                    return ItemViewHolder.TYPE_HIGHLIGHT;
                }
            }
            // Both non-ListItem objects and ListItems whose highlighted flag is false use the
            // plain item layout.
            return ItemViewHolder.TYPE_DEFAULT;
        }
    }

    public boolean isHeader(int position)
    {
        return position == 0;
    }

    protected abstract int getFooterLayoutId();

    /**
     * This always equals position == getItemCount() - 1: with a header, a shown footer and 10
     * items, that is 9 + 2 = 11. With no footer shown it still matches the last item row, which is
     * why getItemViewType repeats the footer checks.
     */
    public boolean isFooter(int position)
    {
        int offset = 0;

        if (this.getHeaderLayoutId() != 0)
        {
            offset = 1;
        }

        if (this.getFooterLayoutId() != 0 && !loadMoreStopped)
        {
            offset += 1;
        }

        return position == (this.items.size() - 1) + offset;
    }

    // Layout used for highlighted items
    protected abstract int getHighlightLayoutId();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // The cast holds because onCreateViewHolder builds every holder through
        // createItemViewHolder.
        bindViewHolder((ItemViewHolder) viewHolder, position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener)
    {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener)
    {
        this.scrollListener = scrollListener;
    }

    /**
     * When a footer layout exists, getItemCount grows by one, so the RecyclerView must be notified
     * afterwards for the footer row to appear.
     */
    public void allowLoadMore()
    {
        loadMoreStopped = false;
    }

    /**
     * Also ends onLoadMore calls from the scroll listener and, once the RecyclerView is notified,
     * removes the footer row.
     */
    public void stopLoadMore()
    {
        loadMoreStopped = true;
    }

    /**
     * The position passed in comes from getRealPosition: -1 for the header and items.size() for
     * the footer. Implementations should check holder.getViewType() before reading items.
     */
    protected abstract void bindItem(ItemViewHolder holder, int position);

    public void bindViewHolder(final ItemViewHolder holder, int position)
    {
        final int realPosition = getRealPosition(position);

        if (clickable)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is read at click time, so a listener set after binding is still
                    // called.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(BaseRecyclerAdapter.this, holder, realPosition);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (itemLongClickListener != null)
                        itemLongClickListener.onItemLongClick(BaseRecyclerAdapter.this, holder, realPosition);

                    // Returning false leaves the long press unconsumed, so Android also performs
                    // the normal click when the finger lifts.
                    return false;
                }
            });
        }

        bindItem(holder, realPosition);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        // There is one case for each type that getItemViewType returns. The holder records the
        // type so bindItem can tell rows apart.
        switch (viewType)
        {
            case ItemViewHolder.TYPE_HEADER:
                view = LayoutInflater.from(this.context).inflate(getHeaderLayoutId(), parent, false);
                break;
            case ItemViewHolder.TYPE_DEFAULT:
                view = LayoutInflater.from(this.context).inflate(getItemLayoutId(), parent, false);
                break;
            case ItemViewHolder.TYPE_FOOTER:
                view = LayoutInflater.from(this.context).inflate(getFooterLayoutId(), parent, false);
                break;
            case ItemViewHolder.TYPE_HIGHLIGHT:
                view = LayoutInflater.from(this.context).inflate(getHighlightLayoutId(), parent, false);
                break;
        }
        return new ItemViewHolder(view, viewType);
    }

    public void attachScrollListener(RecyclerView recyclerView)
    {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // The RecyclerView must use LinearLayoutManager or a subclass of it; any other
                // layout manager makes this cast throw ClassCastException.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // This fires when totalItemCount <= lastVisibleItem + 2, for example 20 <= 18 +
                // 2. loadMoreStopped is not changed here, so it repeats on each scroll event until
                // the listener sets it.
                if (!loadMoreStopped && totalItemCount <= (lastVisibleItem + visibleThreshold))
                {
                    if (loadMoreListener != null)
                        loadMoreListener.onLoadMore(BaseRecyclerAdapter.this);
                }

                // The outside scroll listener runs on every scroll event, after any load-more
                // call.
                if (scrollListener != null)
                {
                    scrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
    }

    public interface OnItemClickListener
    {
        void onItemClick(BaseRecyclerAdapter adapter, ItemViewHolder holder, int position);
    }

    public interface OnItemLongClickListener
    {
        void onItemLongClick(BaseRecyclerAdapter adapter, ItemViewHolder holder, int position);
    }

    public interface OnLoadMoreListener
    {
        void onLoadMore(BaseRecyclerAdapter adapter);
    }

    public interface OnScrollListener
    {
        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

    /**
     * Being a non-static inner class, each holder keeps a reference to its adapter.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Holders built with the one-argument constructor keep TYPE_DEFAULT.
         */
        private int viewType = TYPE_DEFAULT;
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_DEFAULT = 1;
        public static final int TYPE_FOOTER = 2;
        public static final int TYPE_HIGHLIGHT = 3;

        public ItemViewHolder(View itemView)
        {
            super(itemView);
        }

        public ItemViewHolder(View itemView, int viewType)
        {
            this(itemView);
            this.viewType = viewType;
        }

        /**
         * The Class argument only fixes T for the caller. The cast is unchecked, so a wrong class
         * fails with ClassCastException where the result is used.
         */
        public <T extends View> T findViewById(Class<T> viewType, int viewId)
        {
            return (T) itemView.findViewById(viewId);
        }

        public int getViewType()
        {
            return viewType;
        }
    }
}
