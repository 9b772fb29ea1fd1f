/*
 * Turns left swipes on RecyclerView rows into tappable action buttons. ItemTouchHelper drives the
 * swipe through onChildDraw and onSwiped. onChildDraw asks the subclass for a row's actions once,
 * caches them by adapter position, scales the row's offset so only the actions' width opens, and
 * draws them into the gap. onSwiped records that row as the open one. The list's touch listener
 * then feeds touches on the open row to a GestureDetector, whose confirmed taps are matched
 * against the rectangles last drawn; a press elsewhere closes the row through resetSwipe.
 */
package com.ralrinix.fps.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swiping a row of the RecyclerView to the left slides it aside and uncovers the actions that
 * instantiateSwipeActions adds for it. Tapping an action reports the row position to its listener;
 * touching anywhere else, or calling resetSwipe, slides the row back.
 */
public abstract class SwipeActionHelper extends ItemTouchHelper.SimpleCallback
{
    /**
     * Width of one action, in dp.
     */
    private static final int ACTION_WIDTH_DP = 80;

    private final RecyclerView list;
    /**
     * Pixel width of one action: ACTION_WIDTH_DP scaled by screen density, so 240 px at density 3.
     */
    private final int actionWidth;
    private final GestureDetector tapDetector;

    /**
     * Actions of the rows being drawn, keyed by adapter position.
     */
    private final Map<Integer, List<SwipeAction>> rowActions = new HashMap<>();

    /**
     * Adapter position of the row left open, or -1.
     */
    private int openPosition = -1;

    public SwipeActionHelper(Context context, RecyclerView recyclerView)
    {
        // Drag directions are 0 and only LEFT is allowed as a swipe, so rows cannot be reordered
        // or swiped to the right.
        super(0, ItemTouchHelper.LEFT);
        this.list = recyclerView;
        this.actionWidth = (int) (ACTION_WIDTH_DP * context.getResources().getDisplayMetrics().density);

        this.tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Only the open row's actions are checked; an openPosition of -1 finds no list, so
                // a tap with no open row does nothing.
                List<SwipeAction> shown = rowActions.get(openPosition);
                if (shown != null)
                {
                    for (SwipeAction action : shown)
                    {
                        // The first action whose drawn area contains the tap handles it; the areas
                        // sit side by side, so at most one matches.
                        if (action.handleTap(e.getX(), e.getY()))
                        {
                            break;
                        }
                    }
                }
                return true;
            }
        });

        this.list.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // With no row open the listener stays out of the way, and returning false on every
                // path lets the RecyclerView handle the touch as usual.
                if (openPosition < 0)
                {
                    return false;
                }
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(openPosition);
                // The open row has scrolled off screen or been recycled, so there is nothing to
                // tap and the open state is dropped.
                if (holder == null)
                {
                    resetSwipe();
                    return false;
                }
                View row = holder.itemView;
                float y = event.getY();
                // Only the vertical position is tested here; the actions' own rectangles decide
                // horizontally whether a tap hits anything.
                if (y >= row.getTop() && y <= row.getBottom())
                {
                    // Taps on the open row go to its actions.
                    tapDetector.onTouchEvent(event);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Only the press closes the row, so the rest of a gesture outside the row does
                    // not call resetSwipe again.
                    resetSwipe();
                }
                return false;
            }
        });

        new ItemTouchHelper(this).attachToRecyclerView(this.list);
    }

    /**
     * Adds the actions shown under the given row, rightmost last.
     */
    public abstract void instantiateSwipeActions(RecyclerView.ViewHolder viewHolder, List<SwipeAction> actions);

    /**
     * Slides the open row back and forgets its actions.
     */
    public void resetSwipe()
    {
        // The position is copied before it is cleared so the row can still be rebound after
        // openPosition becomes -1.
        int position = openPosition;
        openPosition = -1;
        // Clearing every row's cached actions makes onChildDraw call instantiateSwipeActions
        // afresh the next time a row is swiped.
        rowActions.clear();
        RecyclerView.Adapter rowAdapter = list.getAdapter();
        if (position >= 0 && rowAdapter != null && position < rowAdapter.getItemCount())
        {
            // Rebinding the row makes ItemTouchHelper clear its offset.
            rowAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target)
    {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        int position = viewHolder.getAdapterPosition();
        if (openPosition >= 0 && openPosition != position)
        {
            // Only one row stays open.
            List<SwipeAction> actions = rowActions.get(position);
            resetSwipe();
            if (actions != null)
            {
                rowActions.put(position, actions);
            }
        }
        openPosition = position;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        // Anything other than a leftward swipe of a bound row is drawn with the unchanged dX.
        float offset = dX;
        int position = viewHolder.getAdapterPosition();

        if (position >= 0 && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0)
        {
            List<SwipeAction> actions = rowActions.get(position);
            // Actions are built once per position and then reused on every frame of the swipe.
            if (actions == null)
            {
                actions = new ArrayList<>();
                instantiateSwipeActions(viewHolder, actions);
                rowActions.put(position, actions);
            }

            View row = viewHolder.itemView;
            // A row not yet laid out, or one with no actions, skips the scaling, so its width is
            // never used as a divisor when zero.
            if (row.getWidth() > 0 && !actions.isEmpty())
            {
                // A full swipe uncovers exactly the width of the actions.
                offset = dX * actions.size() * actionWidth / row.getWidth();

                // Example: a 1080 px row fully swiped has dX -1080; with two 240 px actions the
                // offset is -1080 * 2 * 240 / 1080 = -480, so each action is 240 px wide and the
                // first starts at right - 480.
                float width = -offset / actions.size();
                float left = row.getRight() + offset;
                for (SwipeAction action : actions)
                {
                    // A new rectangle is made each frame because the action keeps it for tap
                    // testing; the position passed is what its listener later receives.
                    action.draw(c, new RectF(left, row.getTop(), left + width, row.getBottom()), position);
                    left += width;
                }
            }
        }

        // ItemTouchHelper translates the row by the scaled offset, so the row stops at the
        // actions' edge instead of following the finger.
        super.onChildDraw(c, recyclerView, viewHolder, offset, dY, actionState, isCurrentlyActive);
    }

    /**
     * One action under a swiped row: a coloured box with an icon above its label.
     */
    public static class SwipeAction
    {
        private final String text;
        private final int color;
        private final SwipeActionListener listener;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Drawable icon;

        /**
         * Where and for which row the action was last drawn; null and -1 until the first draw, so
         * a tap before then matches nothing.
         */
        private RectF area;
        private int position = -1;

        public SwipeAction(String text, int imageResId, int color, Context context, SwipeActionListener listener)
        {
            this.text = text;
            this.color = color;
            this.listener = listener;
            // What each frame draws with is made once: the swipe redraws on every frame.
            density = context.getResources().getDisplayMetrics().density;
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            // An id of 0 means no icon, and the label is then centred alone.
            icon = imageResId != 0 ? ContextCompat.getDrawable(context, imageResId) : null;
        }

        /**
         * Reports the tap when it falls inside this action as last drawn.
         */
        boolean handleTap(float x, float y)
        {
            if (area != null && area.contains(x, y))
            {
                if (listener != null)
                {
                    listener.onClick(position);
                }
                return true;
            }
            return false;
        }

        void draw(Canvas canvas, RectF rect, int position)
        {
            this.area = rect;
            this.position = position;

            paint.setColor(color);
            canvas.drawRect(rect, paint);

            paint.setColor(0xFFFFFFFF);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            int iconSize = (int) (24 * density);
            float gap = 4 * density;

            // Icon and label are centred together. At density 2 with a 32 px text height, content
            // is 48 + 8 + 32 = 88 px, so in a box centred at y 100 the icon spans 56 to 104 and
            // the label's top is 112.
            float contentHeight = textHeight + (icon != null ? iconSize + gap : 0);
            float top = rect.centerY() - contentHeight / 2;

            canvas.save();
            // Clipping keeps the icon and label inside the box while the box, early in the swipe,
            // is narrower than its content.
            canvas.clipRect(rect);
            if (icon != null)
            {
                int iconLeft = (int) (rect.centerX() - iconSize / 2f);
                icon.setBounds(iconLeft, (int) top, iconLeft + iconSize, (int) top + iconSize);
                icon.draw(canvas);
                top += iconSize + gap;
            }
            if (text != null)
            {
                // Subtracting the negative ascent turns the label's top into its baseline.
                canvas.drawText(text, rect.centerX(), top - metrics.ascent, paint);
            }
            canvas.restore();
        }
    }

    public interface SwipeActionListener
    {
        void onClick(int position);
    }
}
