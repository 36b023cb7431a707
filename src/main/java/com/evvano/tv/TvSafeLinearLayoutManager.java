/*
 * A LinearLayoutManager that takes over D-pad focus search in vertical lists so focus moves one
 * adapter position at a time. When the target row is not laid out, it scrolls there and focuses
 * the row on the next frame. It keeps the RecyclerView passed to onAttachedToWindow until
 * onDetachedFromWindow, because the focus hook needs it to find the focused item. Focus stays on
 * the last row when moving down. At the top, and for left or right, it stays put unless the escape
 * flags hand control to the default search.
 */
package com.evvano.tv;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TvSafeLinearLayoutManager extends LinearLayoutManager {
    /**
     * When set, moving up from position 0 falls through to the default search and can leave the
     * list; the horizontal flag does the same for left and right.
     */
    private final boolean allowEscapeTop;
    private final boolean allowEscapeHorizontal;
    private RecyclerView attachedRecyclerView;

    public TvSafeLinearLayoutManager(Context context) {
        // Defaults allow leaving at the top but hold left and right.
        this(context, true, false);
    }

    public TvSafeLinearLayoutManager(Context context, boolean allowEscapeTop, boolean allowEscapeHorizontal) {
        super(context);
        this.allowEscapeTop = allowEscapeTop;
        this.allowEscapeHorizontal = allowEscapeHorizontal;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedRecyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clears the reference only if it is the view being detached, so a detach from another
        // view leaves the current one in place.
        if (attachedRecyclerView == view) attachedRecyclerView = null;
    }

    // Keeps D-pad focus inside a vertical list, moving it item by item and scrolling off-screen targets into view
    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        RecyclerView rv = attachedRecyclerView;
        // With no attached view or a horizontal orientation, the default search runs unchanged.
        if (rv == null || getOrientation() != RecyclerView.VERTICAL) {
            return super.onInterceptFocusSearch(focused, direction);
        }

        // Focus may sit on a child inside an item; this maps it to the item's root view, or to
        // null when the focus is outside any item.
        View itemView = rv.findContainingItemView(focused);
        if (itemView == null) return super.onInterceptFocusSearch(focused, direction);

        int position = getPosition(itemView);
        int itemCount = getItemCount();
        // Returning the focused view keeps focus where it is.
        if (position == RecyclerView.NO_POSITION || itemCount <= 0) return focused;

        if (direction == View.FOCUS_DOWN || direction == View.FOCUS_FORWARD) {
            // On the last row focus stays put, for example at position 4 with 5 items.
            if (position >= itemCount - 1) return itemView;
            int target = position + 1;
            View child = findViewByPosition(target);
            if (child != null) return child;
            // The target is not laid out yet, so scroll first and look it up in a posted task
            // after layout; focus stays on the current item until then, with findViewByPosition as
            // a second lookup.
            rv.scrollToPosition(target);
            rv.post(() -> {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(target);
                if (holder != null) holder.itemView.requestFocus();
                else {
                    View later = findViewByPosition(target);
                    if (later != null) later.requestFocus();
                }
            });
            return itemView;
        }

        if (direction == View.FOCUS_UP || direction == View.FOCUS_BACKWARD) {
            // At position 0, focus either escapes through the default search or stays, depending
            // on allowEscapeTop.
            if (position <= 0) return allowEscapeTop ? super.onInterceptFocusSearch(focused, direction) : itemView;
            int target = position - 1;
            View child = findViewByPosition(target);
            if (child != null) return child;
            rv.scrollToPosition(target);
            rv.post(() -> {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(target);
                if (holder != null) holder.itemView.requestFocus();
                else {
                    View later = findViewByPosition(target);
                    if (later != null) later.requestFocus();
                }
            });
            return itemView;
        }

        // Left and right keep focus on the current item unless allowEscapeHorizontal is set.
        if ((direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) && !allowEscapeHorizontal) {
            return itemView;
        }

        // Any other direction, and left or right when escape is allowed, goes to the default
        // search.
        return super.onInterceptFocusSearch(focused, direction);
    }
}
