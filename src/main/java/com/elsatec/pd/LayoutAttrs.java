package com.elsatec.pd;

/**
 * Hands on the attribute arrays that aapt generates for the custom views' styleables.
 */
final class LayoutAttrs {
    static final class styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
