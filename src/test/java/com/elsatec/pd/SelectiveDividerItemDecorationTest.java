/*
 * Checks that SelectiveDividerItemDecoration draws its divider in the gap in front of an item, in
 * both vertical and horizontal lists. A three-item RecyclerView of 100 by 100 tiles is measured
 * and laid out at 1000 by 1000. The decoration's private divider is swapped by reflection for a
 * drawable of known size, and after onDraw its bounds are compared with the gap before the third
 * child.
 */
package com.elsatec.pd;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    /**
     * Every tile reports itself dividable, so none is skipped by the decoration.
     */
    static final class Tile extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Divisible {
        Tile() {
            super(new View(Host.app()));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
        }

        public boolean isDividable() {
            return true;
        }
    }

    @Test
    public void dividerSitsInTheGapBeforeItsItemInEitherOrientation() throws Exception {
        for (int orientation : new int[] { RecyclerView.VERTICAL, RecyclerView.HORIZONTAL }) {
            RecyclerView list = new RecyclerView(Host.app());
            list.setLayoutManager(new LinearLayoutManager(Host.app(), orientation, false));
            list.setAdapter(new RecyclerView.Adapter<Tile>() {
                public Tile onCreateViewHolder(ViewGroup parent, int type) { return new Tile(); }
                public void onBindViewHolder(Tile holder, int position) { }
                public int getItemCount() { return 3; }
            });
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(Host.app(), null, orientation);
            GradientDrawable divider = new GradientDrawable();
            // Width 3 and height 2 differ so the check tells which size each orientation uses: the
            // vertical list takes the height, the horizontal list the width.
            divider.setSize(3, 2);
            // Depends on the private field being named divider.
            Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            field.setAccessible(true);
            field.set(decoration, divider);
            list.addItemDecoration(decoration);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            // The bounds left on the drawable are checked against the gap before child 2; if its
            // top is T in a vertical list, the expected rect is (0, T - 2, 1000, T).
            decoration.onDraw(new Canvas(), list, null);
            View last = list.getChildAt(2);
            assertEquals(orientation == RecyclerView.VERTICAL
                    ? new Rect(0, last.getTop() - 2, 1000, last.getTop())
                    : new Rect(last.getLeft() - 3, 0, last.getLeft(), 1000), divider.getBounds());
        }
    }
}
