/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. It can also cap that
 * size by a scaled size of a chosen ancestor view. The constructor reads the styled attributes
 * once into final fields. onMeasure first narrows the available content width and height using the
 * ancestor named by relativeTo. It then picks a scaling mode from the ratioEnabled bits and passes
 * EXACTLY specs to ImageView.onMeasure. With no drawable, no mode bit set, or non-positive
 * intrinsic sizes, the incoming specs are used unchanged.
 */
package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;

    /**
     * -1 means no relativeTo attribute was given, which turns off the ancestor lookup in
     * onMeasure; both ratios default to 1.
     */
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Layout inflation uses this two-argument form; it delegates with a default style of 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Loads the custom attributes
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // ratioEnabled is a bit mask. Bit 1 turns on width-driven sizing and bit 2 height-driven
        // sizing, so 3 turns on both.
        widthRatioEnabled = ((arr.getInt(R.styleable.AspectRatioImageView_ratioEnabled, 0) & 1) == 1);
        heightRatioEnabled = ((arr.getInt(R.styleable.AspectRatioImageView_ratioEnabled, 0) & 2) == 2);
        relativeToId = arr.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every value is read before recycle, because the TypedArray must not be touched after it
        // is returned to the pool.
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int horizPadding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();

        // These start as the content area, meaning the spec size minus padding, and may only
        // shrink below.
        double requiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double requiredHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // The ancestor is only consulted when an id is set and at least one ratio differs from 1,
        // so with both ratios at 1 relativeTo has no effect.
        if ((this.relativeToId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            // Find the relative container
            View currentView = (View) getParent();
            while (currentView != null) {
                final int currentId = currentView.getId();
                if (currentId == this.relativeToId) {
                    // Get child dimensions and apply ratio if valid
                    final ViewGroup.LayoutParams childParams = currentView.getLayoutParams();
                    if (childParams != null) {
                        double relHeight = 0;
                        double relWidth = 0;
                        // Only a fixed pixel size counts as positive; MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall back to the ancestor's last measured width. For
                        // example, a layout width of 400, widthRatio 0.5 and 20 padding give
                        // relWidth 180.
                        if ((childParams.width > 0)) {
                            relWidth = (childParams.width * widthRatio) - horizPadding;
                        } else {
                            relWidth = (currentView.getMeasuredWidth() * widthRatio) - horizPadding;
                        }
                        if ((childParams.height > 0)) {
                            relHeight = (childParams.height * heightRatio) - vertPadding;
                        } else {
                            relHeight = (currentView.getMeasuredHeight() * heightRatio) - vertPadding;
                        }
                        // The ancestor only caps the size and never enlarges it. With
                        // requiredHeight 600 and relHeight 300 the result is 300. A relHeight of 0
                        // or below leaves 600 unchanged.
                        requiredHeight = ((relHeight > 0) && (requiredHeight > relHeight)) ? relHeight : requiredHeight;
                        requiredWidth = ((relWidth > 0) && (requiredWidth > relWidth)) ? relWidth : requiredWidth;
                    }
                    // The search stops at the first ancestor with a matching id; if none matches,
                    // the required sizes stay at the spec values.
                    break;
                } else {
                    currentView = (View) currentView.getParent();
                }
            }
        }

        // A null drawable skips every scaling branch.
        final Drawable d = getDrawable();

        if (d != null) {
            if (widthRatioEnabled && heightRatioEnabled) {
                // image height and width are based off of the available width and height.
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // These locals shadow the fields and hold the available-to-intrinsic scale
                    // factors. With 300x400 available and a 600x400 drawable, the factors are 0.5
                    // and 1.0. The minimum of 0.5 gives 300x200.
                    final double widthRatio = Math.abs(requiredWidth / intrinsicWidth);
                    final double heightRatio = Math.abs(requiredHeight / intrinsicHeight);

                    // scale both dimensions by the smaller ratio so the image fits the available space
                    final int newWidth = (int)((intrinsicWidth * Math.min(widthRatio, heightRatio)) + 0.5);
                    final int newHeight = (int)((intrinsicHeight * Math.min(widthRatio, heightRatio)) + 0.5);
                    // Padding is added back because measure specs cover the whole view; EXACTLY
                    // makes ImageView take these sizes as given.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    newWidth + horizPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    newHeight + vertPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthRatioEnabled) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    final double ratio = requiredWidth * intrinsicHeight / intrinsicWidth;
                    final int newHeight = (int)(ratio + 0.5);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    newHeight + vertPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightRatioEnabled) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
                    final double ratio = requiredHeight * intrinsicWidth / intrinsicHeight;
                    final int newWidth = (int)(ratio + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    newWidth + horizPadding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // no resize needed
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
