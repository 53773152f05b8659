/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio. The constructor reads styled
 * attributes once into final fields: a dominance bit mask, an optional ancestor view id, and width
 * and height ratios. onMeasure takes the spec sizes minus padding as the space for content. It can
 * shrink that space to a fraction of a chosen ancestor's size. It then builds a pair of measure
 * specs from the dominance flags and passes them to ImageView.onMeasure.
 */
package com.tordenor.fifthharmonysong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int relativeToViewId;
    private final boolean heightDominant;
    private final boolean widthDominant;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        int aspectRatioDominance = array.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0);

        // Bit 1 marks width as dominant and bit 2 marks height. A value of 3 sets both, and the
        // default of 0 sets neither, so onMeasure then keeps the incoming specs.
        widthDominant = (aspectRatioDominance & 1) == 1;
        heightDominant = (aspectRatioDominance & 2) == 2;

        // No id means no ancestor limit; onMeasure skips the ancestor search in that case.
        relativeToViewId = array.getResourceId(R.styleable.AspectRatioImageView_relativeToView, View.NO_ID);
        
        // Both ratios default to 1.0. With both at 1, onMeasure skips the ancestor limit even when
        // an ancestor id is set.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        double relWidth, relHeight = 0;

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        relWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        relHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        
        // limit the available size to a fraction of the size of the ancestor view with the given id
        if (relativeToViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parents until the view with the given id is found; if none matches, or
            // the walk reaches the root, whose parent is not a View, the spec size stands.
            View v = getParent() instanceof View ? (View) getParent() : null;
            while (v != null) {
                if (v.getId() == relativeToViewId) {
                    final ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        
                        double w, h;
                        
                        // Only a positive layout size counts as fixed; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's measured
                        // size. Example: a fixed width of 400, widthRatio 0.5 and paddingX 20 give
                        // w = 180, which only ever lowers relWidth.
                        if (params.width > 0) {
                            w = params.width * widthRatio - paddingX;
                        } else {
                            w = v.getMeasuredWidth() * widthRatio - paddingX;
                        }
                        if (params.height > 0) {
                            h = params.height * heightRatio - paddingY;
                        } else {
                            h = v.getMeasuredHeight() * heightRatio - paddingY;
                        }
                        if (h > 0 && relHeight > h) {
                            relHeight = h;
                        }
                        if (w > 0 && relWidth > w) {
                            relWidth = w;
                        }
                    }
                    // The walk stops at the first ancestor whose id matches, even when that
                    // ancestor has no layout params.
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }
        
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (widthDominant && heightDominant) {
                
                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();

                if (dw > 0 && dh > 0) {
                    // When both sides are dominant, the smaller ratio fits the drawable inside the
                    // box. Example: a 200x100 drawable in a 300x300 box gives min(1.5, 3) = 1.5,
                    // so the result is 300x150 plus padding, measured EXACTLY. Math.abs keeps a
                    // negative content size from producing a negative scale.
                    double scale = Math.min(Math.abs(relWidth / dw), Math.abs(relHeight / dh));
                    
                    dw = dw * scale;
                    dh = dh * scale;

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw + 0.5) + paddingX,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (dh + 0.5)
                            + paddingY, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports 0 or a negative value, so the
                    // incoming specs are used unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDominant) {
                
                final double dw = drawable.getIntrinsicWidth();

                if (dw > 0) {
                    final double dh = drawable.getIntrinsicHeight();

                    // The incoming width spec is kept, and the height follows the drawable's
                    // ratio. Example: relWidth 300 and a 200x100 drawable give a height of 150
                    // plus paddingY.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (relWidth * dh
                            / dw + 0.5)
                            + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDominant) {
                
                final double dh = drawable.getIntrinsicHeight();

                if (dh > 0) {
                    final double dw = drawable.getIntrinsicWidth();
                    // This mirrors the width-dominant case. Example: relHeight 150 and a 200x100
                    // drawable give a width of 300 plus paddingX, and the incoming height spec is
                    // kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * relHeight / dh + 0.5)
                            + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    
}
