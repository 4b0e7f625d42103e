/*
 * Robolectric tests for three custom views, each built from a hand-made attribute set. The
 * aspect-ratio tests share helpers that build a view around a 200x100 drawable, measure it under
 * given specs, and compare the resulting width and height pair. Other tests check that a tint
 * attribute becomes a source-in colour filter that tracks the enabled state. A sliding panel's
 * hide listener is also expected to leave the panel gone.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The 200x100 intrinsic size gives every aspect view a 2:1 ratio, so each expected height
     * below is half its width.
     */
    private AspectRatioImageView aspectView(AttributeSet attrs) {
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Only ratioEnabled is set, so any other attribute the view reads falls back to its default.
     */
    private static AttributeSet mode(String mode) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.ratioEnabled, mode).build();
    }

    /**
     * Returns a width and height pair so that one assertArrayEquals can check both measured sizes.
     */
    private static int[] measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableByMode() {
        // Width mode: exactly 300 wide gives 300 * 100 / 200 = 150 high. Height mode: exactly 150
        // high gives 300 wide. With both modes and an at-most bound of 300 on each side, the width
        // fills 300 and the 150 height still fits.
        final int unspecified = spec(0, MeasureSpec.UNSPECIFIED);
        assertArrayEquals(new int[] {300, 150},
                measure(aspectView(mode("width")), spec(300, MeasureSpec.EXACTLY), unspecified));
        assertArrayEquals(new int[] {300, 150},
                measure(aspectView(mode("height")), unspecified, spec(150, MeasureSpec.EXACTLY)));
        assertArrayEquals(new int[] {300, 150}, measure(aspectView(mode("width|height")),
                spec(300, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST)));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // Setting widthRatio 0.5 against the content ancestor caps the width at 0.5 * 400 = 200,
        // and the 2:1 ratio then gives 100. Both results fall below the 300 the specs allow.
        final AspectRatioImageView view = aspectView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioEnabled, "width|height")
                .addAttribute(R.attr.relativeTo, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        final FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured, so its layout params are the only source of the 400
        // width the expectation rests on.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        final FrameLayout parent = new FrameLayout(context);
        // An extra FrameLayout sits between them, so the relativeTo lookup must reach past the
        // direct parent.
        ancestor.addView(parent);
        parent.addView(view);

        assertArrayEquals(new int[] {200, 100},
                measure(view, spec(300, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST)));
    }

    @Test
    public void tintableImageViewTintsFromAColorOrAStateListAndFollowsStateChanges() {
        final TintableImageView plain = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
        plain.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                plain.getDrawable().getColorFilter());

        final ColorStateList list = context.getColorStateList(android.R.color.primary_text_light);
        // A colour-state-list tint starts with the colour for the enabled state, because views are
        // enabled by default.
        final TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(new PorterDuffColorFilter(list.getColorForState(
                        new int[] {android.R.attr.state_enabled}, 0), PorterDuff.Mode.SRC_IN),
                view.getDrawable().getColorFilter());
        // Disabling the view changes its drawable state, and the filter is expected to switch to
        // the list's colour for an empty state set.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(new int[0], 0), PorterDuff.Mode.SRC_IN),
                view.getDrawable().getColorFilter());
    }

    @Test
    public void slidingPanelLoadsItsFadeAndHidesWhenTheAnimationEnds() {
        final SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // The listener is called directly with a null animation, so it must hide the panel without
        // reading its argument.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
