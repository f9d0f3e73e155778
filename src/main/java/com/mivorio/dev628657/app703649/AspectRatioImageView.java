/*
 * An ImageView that sizes itself while being measured so its drawable keeps its intrinsic aspect
 * ratio. The constructor reads four styled attributes once: a flag bitmask, an optional ancestor
 * view id, and a width and a height ratio. onMeasure removes padding from the offered size and may
 * clamp it to a scaled size of the matching ancestor. It then sets exact dimensions based on the
 * flags, and otherwise falls back to ImageView's own measuring.
 */
package com.mivorio.dev628657.app703649;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
    private final boolean fixedWidth;
    private final boolean fixedHeight;

    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attributes are read by index 0 to 3 of this styleable array, and the TypedArray must be
		// recycled once read.
		TypedArray array = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
		// flags: bit 1 = fixed width, bit 2 = fixed height
		fixedWidth = ((array.getInt(0, 0) & 1) == 1);
		fixedHeight = ((array.getInt(0, 0) & 2) == 2);
		// The NO_ID default turns off the ancestor clamp in onMeasure.
		ratioViewId = array.getResourceId(1, View.NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 no ancestor is looked up even if
		// an id is set.
		widthRatio = array.getFloat(2, 1.0F);
		heightRatio = array.getFloat(3, 1.0F);
		array.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		int prefWidth;
    		int prefHeight;
    		double specWidth = MeasureSpec.getSize(widthMeasureSpec);
    		double specHeight = MeasureSpec.getSize(heightMeasureSpec);
    		int padWidth = getPaddingLeft() + getPaddingRight();
    		int padHeight = getPaddingTop() + getPaddingBottom();
    		specWidth -= padWidth;
    		specHeight -= padHeight;
    		if (ratioViewId != NO_ID) {
    			if (widthRatio != 1.0 || heightRatio != 1.0) {
    				// limit the available size by the matching ancestor scaled by the ratios
    				View view = (View) getParent();
    				while (view != null) {
    		    				if (view.getId() == ratioViewId) {
    		    					ViewGroup.LayoutParams lp = view.getLayoutParams();
    		    					if (lp != null) {
    		    						double maxWidth;
    		    						double maxHeight;
    		    						// A positive layout size is a fixed pixel size;
    		    						// MATCH_PARENT or WRAP_CONTENT fall back to the ancestor's
    		    						// last measured size. Example: lp.width 400, widthRatio
    		    						// 0.5 and padding 20 give maxWidth 180.
    		    						if (lp.width > 0) {
    		    							maxWidth = lp.width * widthRatio - padWidth;
    		    						} else {
    		    							maxWidth = view.getMeasuredWidth() * widthRatio - padWidth;
    		    						}
    		    						if (lp.height > 0) {
    		    							maxHeight = lp.height * heightRatio - padHeight;
    		    						} else {
    		    							maxHeight = view.getMeasuredHeight() * heightRatio - padHeight;
    		    						}
    		    						// The clamp only shrinks the available size, and a
    		    						// non-positive maximum is ignored.
    		    						if (maxHeight > 0 && specHeight > maxHeight) {
    		    							specHeight = maxHeight;
    		    						}
    		    						if (maxWidth > 0 && specWidth > maxWidth) {
    		    							specWidth = maxWidth;
    		    						}
    		    					}
    		    					// Only the nearest matching ancestor counts; the walk stops at
    		    					// the root, whose parent is not a View.
    		    					break;
    		    				}
    						view = view.getParent() instanceof View ? (View) view.getParent() : null;
    					} // view loop
    				}
    		}
    		
    		Drawable d = getDrawable();
        if (d != null) {
            // Both flags set: the drawable is scaled uniformly to fit. Example: a 300x300 content
            // area and a 200x100 drawable give scales 1.5 and 3.0, so the best is 1.5 and the
            // result is 300x150 plus padding.
            if (fixedWidth && fixedHeight) {
            	// image with ratio within specified width x height
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                		final double pscale = Math.abs(specWidth / dw);
                		final double qscale = Math.abs(specHeight / dh);
                		final double bestScale = Math.min(pscale, qscale);
                		// Adding 0.5 before the int cast rounds non-negative values to the nearest
                		// pixel.
                		prefWidth = (int) (dw * bestScale + 0.5) + padWidth;  // round to int
                    prefHeight = (int) (dh * bestScale + 0.5) + padHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(prefWidth, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec(prefHeight, MeasureSpec.EXACTLY));
        				// Non-positive intrinsic sizes, such as -1 from a drawable with no
        				// intrinsic size, skip this branch and reach the default measure.
        				return;
                }
            } else if (fixedWidth) {
            	// determine height from ratio
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if (dw > 0) {
            			// The width spec is kept and the height follows the drawable's ratio.
            			// Example: specWidth 300 and a 200x100 drawable give 150 plus padding.
            			prefHeight = (int) ((specWidth * dh / dw) + 0.5) + padHeight;
            			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(prefHeight, MeasureSpec.EXACTLY));
            			return;
            		}
            } else if (fixedHeight) {
            	// determine width from ratio
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if (dh > 0) {
            			// Mirror of the fixed-width case, with the width taken from height times
            			// dw/dh.
            			prefWidth = (int) ((specHeight * dw / dh) + 0.5) + padWidth;
            			super.onMeasure(MeasureSpec.makeMeasureSpec(prefWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            			return;
            		}
            }
        } 
        // Reached with no drawable, no flags, or intrinsic sizes that are not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
