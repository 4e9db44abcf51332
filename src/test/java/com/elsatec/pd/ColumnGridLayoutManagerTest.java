/*
 * Checks that, on a 1200 dp wide large mdpi screen where one dp is one pixel,
 * ColumnGridLayoutManager with a base count of 3 picks 4 columns for a RecyclerView 1600 px wide.
 */
package com.elsatec.pd;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksTheCountWhoseColumnsComeNearestTheScreenWidthShare() {
        RecyclerView view = new RecyclerView(Host.app());
        view.layout(0, 0, 1600, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(Host.app(), 3);
        // The view is handed over through the manager's WeakReference field without being attached
        // to it.
        manager.recyclerView = new WeakReference<>(view);
        // 1200 / 3 = 400 px a column: 1600 px gives 533, 400, 320 for 3, 4, 5 columns.
        assertEquals(4, manager.computeSpanCount(3));
    }
}
