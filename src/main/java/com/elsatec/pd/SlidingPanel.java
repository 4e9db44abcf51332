/*
 * A LinearLayout panel that reads an animation duration attribute, loads a fade animation, and
 * keeps its visibility across state saves through a custom SavedState. Its listener sets the panel
 * to GONE when an animation it observes ends.
 */
package com.elsatec.pd;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

// ::: PRIVATE PROPERTIES
// ################################################################
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

// ::: PUBLIC METHODS
// ################################################################
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray must be recycled after it is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300 when the attribute is absent, matching the field's initial value.
        animationDuration = a.getInt(
                R.styleable.SlidingPanel_animationDuration,
                300);

        a.recycle();

        // Loaded once per instance from the fade animation resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    
// ::: STATE
// ################################################################
    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state so that onRestoreInstanceState can hand it back to
        // LinearLayout before restoring visibility.
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable type would
        // throw ClassCastException here.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setVisibility(ss.visibility);
    }


// ::: ANIMATION LISTENERS
// ################################################################
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout as well as hiding it.
            setVisibility(View.GONE);
        }
    };


// ::: PUBLIC SUB-CLASSES
// ################################################################
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order writeToParcel writes them: superclass state first, then
         * the visibility int.
         */
        SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android uses this CREATOR to rebuild SavedState from a Parcel; it must be public, static
         * and named CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
