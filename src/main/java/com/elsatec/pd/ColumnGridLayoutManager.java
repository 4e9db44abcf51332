/*
 * Adjusts a grid's column count to the width of the RecyclerView it is attached to. On a large
 * screen it keeps columns near the width they would have if the whole screen were split into the
 * requested count. On attach the count is recomputed; if the view has no width yet, a one-shot
 * global layout listener recomputes it after layout. Other screens keep the requested count.
 */
package com.elsatec.pd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last count passed to setSpanCount, and is the count each recomputation starts
     * from.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is null while detached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int suggestedCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return suggestedCount;
        }
        if (view.getWidth() == 0) {
            view.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return suggestedCount;
        }
        Context context = view.getContext();
        int targetColumnWidth;
        int possibleSpanCount;
        if (DisplayUtils.isLargeScreen(context)) {
            targetColumnWidth = DisplayUtils.getScreenWidth(context) / suggestedCount;
            possibleSpanCount = suggestedCount;
            int minDeltaWidth = Integer.MAX_VALUE;
            int possibleColumnWidth;
            int optimalSpanCount = possibleSpanCount;
            int lastDeltaWidth = Integer.MAX_VALUE;
            // Tries up to nine counts, from suggestedCount to suggestedCount + 8, and stops once
            // the gap to the target starts growing again. With a screen 1200 wide and a suggested
            // count of 3, the target is 400. A view 1600 wide gives gaps of 133, 0 and then 80, so
            // the result is 4.
            for (int i = 0; i < 9; i++) {
                possibleSpanCount = suggestedCount + i;
                possibleColumnWidth = view.getWidth() / possibleSpanCount;
                int deltaWidth = Math.abs(possibleColumnWidth - targetColumnWidth);
                if (deltaWidth < minDeltaWidth) {
                    minDeltaWidth = deltaWidth;
                    optimalSpanCount = possibleSpanCount;
                } else {
                    // An equal gap does not stop the search; only a gap larger than the previous
                    // one does.
                    if (deltaWidth > lastDeltaWidth) {
                        return optimalSpanCount;
                    }
                }
                lastDeltaWidth = deltaWidth;
            }
            return optimalSpanCount;
        } else {
            return suggestedCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;
        public ColumnLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once per registration; the older
                // method name is needed before Jelly Bean.
                this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.view.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
