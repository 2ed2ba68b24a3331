/*
 * Measures AspectRatioImageView under Robolectric with bitmap drawables of known size and AT_MOST
 * specs. The tests check that aspectMode picks which side is kept and which is derived from the
 * drawable's ratio. They also check that a referenceView ancestor, scaled by widthRatio, limits
 * the size further.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView sizes itself from its drawable within the space it is given, capped by a
 * reference ancestor when its attributes name one.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the view from the given attributes and gives it a drawable of exactly width by height
     * pixels.
     */
    private AspectRatioImageView view(AttributeSet attributes, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(context, attributes);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Giving the bitmap the display's density keeps the drawable's intrinsic size equal to its
        // pixel size, so a 100x50 bitmap stays 100x50.
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Both specs are AT_MOST, so they are upper bounds the view sizes itself within.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsItsDrawableByWidthByHeightOrBoth() {
        // In width mode the width of 300 is kept and the height is derived: 300 * 50 / 100 = 150,
        // within the 1000 allowed.
        AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width").build(), 100, 50);
        measure(byWidth, 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "height").build(), 100, 50);
        // In height mode the height of 40 is kept and the width is derived: 40 * 100 / 50 = 80.
        measure(byHeight, 1000, 40);
        assertEquals(80, byHeight.getMeasuredWidth());

        // With both modes, a 200x100 drawable in 300x300 fills the width at 300, and its height of
        // 150 stays under the 300 limit.
        AspectRatioImageView both = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width|height").build(), 200, 100);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aReferenceAncestorCapsTheSize() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.music_controls);
        // The reference is only given layout params of 400x400; it is never measured or laid out
        // in this test.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width")
                .addAttribute(R.attr.referenceView, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build(), 100, 50);
        // Adding the view to the reference makes that frame its ancestor, with the id that
        // referenceView names.
        reference.addView(view);
        // Without the reference, width mode would give 300 wide and 150 high, as in the first
        // test.
        measure(view, 300, 1000);
        // 400 wide at half its width caps the image at 200, so its height is 100.
        assertEquals(100, view.getMeasuredHeight());
    }
}
