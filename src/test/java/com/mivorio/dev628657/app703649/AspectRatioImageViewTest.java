/*
 * Checks how AspectRatioImageView sizes itself from its drawable's proportions for each value of
 * its fixedSides attribute. Each case builds the view from a Robolectric attribute set and
 * measures it with exact 300x300 specs.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Measures a view showing a 200x100 drawable within 300x300.
     */
    private static AspectRatioImageView measure(String sides) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedSides, sides).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // The intrinsic size is overridden to 200x100, giving a 2:1 drawable, because a plain
        // ColorDrawable reports -1 for both.
        ColorDrawable drawable = new ColorDrawable(0xff000000) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        // Both dimensions are exact at 300, so any difference in measured size comes from the
        // view's ratio logic.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void sizesFromTheDrawable() {
        // With both sides fixed, the width stays at 300 and the height follows the ratio: 300 ×
        // 100/200 = 150.
        AspectRatioImageView both = measure("width|height");
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = measure("width");
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = measure("height");
        // With the height fixed at 300, the width becomes 300 × 200/100 = 600, which is larger
        // than the 300 offered, and the test expects that value.
        assertEquals(600, height.getMeasuredWidth());
    }
}
