/*
 * An ImageView that measures itself from its drawable's aspect ratio. onMeasure takes the space
 * offered by the measure specs minus padding as its bounds. It can shrink those bounds to a
 * fraction of a chosen ancestor's size. The aspectMode bits then decide whether the width, the
 * height or both set the other side, and the result is passed to super as EXACTLY specs. With no
 * drawable, no mode bit, or a non-positive intrinsic size, the incoming specs are passed through
 * unchanged.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags and all other fields are fixed in the constructor from XML attributes and never
     * change afterwards.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * A value of -1 means no reference ancestor. An ancestor is used only when at least one ratio
     * differs from 1.
     */
    private final int referenceViewId;

    /**
     * These are fractions of the reference ancestor's width and height, and both default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of aspectMode turns on width-driven sizing and bit 2 height-driven sizing. A
        // value of 3 turns on both, which fits the drawable inside both bounds.
        useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray is recycled only after every attribute has been read, because it must not
        // be used after recycling.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);


        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The content box available to the drawable, found by taking padding off the offered
        // sizes.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // With both ratios at 1 the ancestor lookup is skipped even when a reference id is set.
        if (referenceViewId != -1 &&  (widthRatio != 1 || heightRatio != 1) ) {

            // Walk up the view ancestors until the reference view is found
            ViewParent parent = getParent();
            View ancestor = parent instanceof View ? (View) parent : null;
            while (ancestor !=null) {
                if (ancestor.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout width is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the ancestor's last measured
                        // width. For example, an ancestor 1000 wide with widthRatio 0.5 and 20
                        // horizontal padding gives 480.
                        double width =  lp.width > 0 ? lp.width: ancestor.getMeasuredWidth();
                        width= (width *widthRatio)- horizontalPadding;
                        double height = (( lp.height > 0 ? lp.height: ancestor.getMeasuredHeight())*heightRatio)-verticalPadding;
                        // The ancestor limit is used only when it is positive and tighter than the
                        // spec bound, so the bounds can shrink but never grow.
                        maxWidth = width > 0 && maxWidth > width ? width : maxWidth;
                        maxHeight = height > 0 && maxHeight > height ? height : maxHeight;
                    }
                    // The search stops at the first ancestor with the id, even if it has no layout
                    // params.
                    break;
                }
                parent = ancestor.getParent();
                ancestor = parent instanceof View ? (View) parent : null;
            }

        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if(useWidthRatio && useHeightRatio){
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if(w>0 && h>0) {
                    double scaleW = maxWidth / w;
                    double scaleH = maxHeight / h;
                    // The smaller scale fits the drawable inside both bounds. For example, a
                    // 200x100 drawable in 400x300 bounds gives scaleW 2 and scaleH 3, so scale is
                    // 2 and the result is 400x200 plus padding.
                    double scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    double width = (int)((w * scale)+0.5)+horizontalPadding;
                    double height = (int)((h * scale)+0.5)+verticalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
                }  else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else  if (useWidthRatio) {
                double originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0) {
                    // Only the height is forced. For example, a maxWidth of 400 with a 200x100
                    // drawable gives 200 plus vertical padding, while the original width spec is
                    // kept, so a reference-ancestor limit changes the height here but not the
                    // width.
                    double originalHeight = drawable.getIntrinsicHeight();
                    // Height set accordingly to aspect ratio and padding
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)((maxWidth * originalHeight / originalWidth)+0.5)+verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else
            if (useHeightRatio) {
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalHeight > 0) {
                    // This mirrors the width case: the width is derived from maxHeight and the
                    // drawable's width-to-height ratio, and the height spec is kept.
                    double originalWidth = drawable.getIntrinsicWidth();
                    // Width set accordingly to aspect ratio and padding
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)((maxHeight * originalWidth / originalHeight) +0.5)+horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }else{
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // Without a drawable there is no ratio to apply, so default measuring is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
