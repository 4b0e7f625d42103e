/*
 * An ImageView that tints its drawable with a color filter. The color is picked from a
 * ColorStateList for the current drawable state, using SRC_IN unless setTint supplies another
 * mode. The list comes from the tint attribute at construction or from setTint.
 * drawableStateChanged reapplies the tint when the list varies by state, such as pressed.
 */
package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The mode must be set before loadAttributes, because applyTint there reads it.
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the fallback 0 is fully transparent; under SRC_IN
            // that hides the drawable.
            final int color = tintList.getColorForState(getDrawableState(), 0);

            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {

                // defStyle is passed as the default style attribute, and no default style resource
                // is used.
                final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                try {
                    final int resId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                    // A nonzero id is a resource reference and is resolved through
                    // AppCompatResources. Zero means the attribute holds an inline color or is
                    // absent, in which case the list stays null.
                    if (resId != 0) {
                        tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
                    } else {
                        tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
                    }
                } finally {
                    attributes.recycle();
                }
                // This runs after the array is recycled; a null list leaves the view untinted.
                applyTint();
            }
        } catch (Resources.NotFoundException re) {
            // A missing tint resource leaves the view untinted
        }

    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        if (tint != null) {
            // The filter is applied at once and invalidate forces a redraw with it.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // The mode is still stored, so a later state change does nothing until a new list is
            // set.
            clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same color for every state, so the filter set
        // earlier stays correct.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
