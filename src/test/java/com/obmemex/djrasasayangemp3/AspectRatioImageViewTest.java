/*
 * Checks the size AspectRatioImageView measures for each adjust mode, and the cap that a ratio of
 * a named ancestor puts on it. Every case goes through measure(), which builds the attributes,
 * sets a 400x400 FrameLayout as the activity content and adds the view to it, gives the view a
 * 100x50 drawable, and measures it against a spec of 300 wide and 200 high in the chosen modes.
 */
package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a view showing a 100x50 image, inside an ancestor 400x400 in the window. */
    private int[] measure(String adjust, String ratio, int widthMode, int heightMode, int ancestorId) {
        // The adjust attribute is always set; the ancestor id and both ratios are added only when
        // a ratio is given.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arivAdjust, adjust);
        if (ratio != null) {
            builder.addAttribute(R.attr.arivParentId, "@id/recycler")
                    .addAttribute(R.attr.arivWidthRatio, ratio)
                    .addAttribute(R.attr.arivHeightRatio, ratio);
        }
        AttributeSet attrs = builder.build();
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor gets this id, so passing View.NO_ID leaves the "@id/recycler" attribute
        // matching nothing.
        ancestor.setId(ancestorId);
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ancestor.addView(view);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // Both specs use the modes the caller passes, with sizes 300 and 200.
        view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(200, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesItselfForEachAdjustMode() {
        // Both sides adjustable under AT_MOST: the full 300 width and the drawable's 2:1 shape
        // give 150, which fits the 200 limit.
        int[] both = measure("width|height", null, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST, R.id.recycler);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        int[] width = measure("width", null, MeasureSpec.EXACTLY, MeasureSpec.AT_MOST, R.id.recycler);
        assertEquals(300, width[0]);
        assertEquals(150, width[1]);
        // A height fixed at 200 with the 2:1 shape gives 400 wide, which is more than the width
        // spec's 300 limit.
        int[] height = measure("height", null, MeasureSpec.AT_MOST, MeasureSpec.EXACTLY, R.id.recycler);
        assertEquals(400, height[0]);
        assertEquals(200, height[1]);
    }

    @Test
    public void capsTheAreaToAFractionOfTheAncestor() {
        // The expected 100x50 keeps the 2:1 shape and fits a quarter of the ancestor's 400 on each
        // side.
        int[] capped = measure("width|height", "0.25", MeasureSpec.AT_MOST, MeasureSpec.AT_MOST, R.id.recycler);
        assertEquals(100, capped[0]);
        assertEquals(50, capped[1]);
        // With no ancestor of that id up to the window, no cap applies.
        int[] uncapped = measure("width|height", "0.25", MeasureSpec.AT_MOST, MeasureSpec.AT_MOST, View.NO_ID);
        // Without the cap, the result matches the uncapped width|height case.
        assertEquals(300, uncapped[0]);
        assertEquals(150, uncapped[1]);
    }
}
