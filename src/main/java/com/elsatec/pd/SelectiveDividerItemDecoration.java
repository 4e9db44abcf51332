/*
 * Draws the theme's list divider before selected RecyclerView items and adds extra spacing at the
 * list's edges. getItemOffsets reserves a band before each qualifying item (divider size plus
 * padding), and onDraw paints the divider into the part of that band next to the item. Both passes
 * must agree on which items qualify: layout position above 0 and shouldDrawDivider returning true.
 * Items opt in through a view holder implementing Divisible, and other holders fall back to
 * defaultDividable. Orientation, padding and edge offset are fixed by the constructor and shared
 * by both passes.
 */
package com.elsatec.pd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

// ::: PUBLIC SUB-CLASSES
// ################################################################

    public interface Divisible {
        /**
         * Lets a view holder decide per item whether a divider goes before it; it is asked again
         * on every offset and draw pass, so the answer may change between layouts.
         */
        public boolean isDividable();
    }


// ::: PRIVATE PROPERTIES
// ################################################################

    private Drawable divider;
    /**
     * Either RecyclerView.VERTICAL or RecyclerView.HORIZONTAL, since the constructor rejects
     * anything else; both passes branch on it.
     */
    private int orientation;
    /**
     * When true, the leading edge offset is applied to position 1 instead of position 0.
     */
    private boolean skipFirstItem;
    /**
     * Answer for holders that do not implement Divisible; it keeps Java's default of false unless
     * assigned.
     */
    private boolean defaultDividable;
    /**
     * Extra gap added beside each divider; edgeOffset starts equal to it and is added before the
     * first counted item and after the last.
     */
    private int dividerPadding;
    private int edgeOffset;


// ::: PUBLIC METHODS
// ################################################################
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the divider drawable from the current theme's listDivider attribute; the array is
        // recycled as soon as it is read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // Only the two RecyclerView orientation constants are accepted, so both passes can treat
        // any non-vertical value as horizontal.
        if (orientation != RecyclerView.VERTICAL && orientation != RecyclerView.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.skipFirstItem = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }


// ::: PRIVATE METHODS
// ################################################################

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Divisible) {
            return ((Divisible) viewHolder).isDividable();
        }
        return defaultDividable;
    }


// ::: OVERRIDDEN METHODS

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int layoutPosition = parent.getChildLayoutPosition(view);

        // Calculate outer margins
        int topDec = 0;
        int bottomDec = 0;
        // With skipFirstItem true and edgeOffset P, position 1 gets the leading offset and the
        // last adapter position gets the trailing one; because of the else-if, a position that is
        // both (position 1 in a two-item list) gets only the leading offset.
        if(layoutPosition==(skipFirstItem?1:0)) {
            topDec = edgeOffset;
        } else if(layoutPosition==(parent.getAdapter().getItemCount()-1)) {
            bottomDec = edgeOffset;
        }

        // Add actual divider item decoration
        if (layoutPosition > 0 && shouldDrawDivider(view, parent)) {
            // Vertical example with divider height 2 and padding 16: a dividable position 1 gets a
            // top inset of 2 + 16 + 16 = 34, while a middle position gets 2 + 16 = 18.
            int offset = topDec + dividerPadding;
            if(orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight()+offset, 0, bottomDec);
            } else {
                // Horizontal mode uses left for the leading band and right for the trailing edge
                // offset.
                outRect.set(divider.getIntrinsicWidth()+offset, 0, bottomDec, 0);
            }
        } else {
            if(orientation == RecyclerView.VERTICAL) {
                outRect.set(0, topDec, 0, bottomDec);
            } else {
                outRect.set(topDec, 0, bottomDec, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(orientation == RecyclerView.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // The item at position 0 gets no divider, matching the position check in
            // getItemOffsets.
            for (int i = 0; i < childCount; i++) {
                View childView = parent.getChildAt(i);
                if(parent.getChildLayoutPosition(childView) > 0 && shouldDrawDivider(childView, parent)) {

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();
                    // Adds the child's animated translation, rounded to the nearest pixel, so the
                    // divider follows items while they move.
                    int translation = (int) (childView.getTranslationY() + 0.5f);
                    final int top = childView.getTop() - params.topMargin + translation;
                    // The divider fills the intrinsicHeight pixels just above the child's top
                    // margin, and the padding reserved in getItemOffsets lies before it.
                    divider.setBounds(left, top - intrinsicHeight, right, top);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int intrinsicWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View childView = parent.getChildAt(i);
                if(parent.getChildLayoutPosition(childView) > 0 && shouldDrawDivider(childView, parent)) {

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();
                    int translation = (int) (childView.getTranslationX() + 0.5f);
                    // Same placement on the x axis: the divider ends exactly at the child's left
                    // margin edge.
                    final int left = childView.getLeft() - params.leftMargin + translation;
                    divider.setBounds(left - intrinsicWidth, top, left, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
