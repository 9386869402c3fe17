/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio along width, height
 * or both, as chosen by a styled attribute. It can also cap the space it takes to a fraction of a
 * chosen ancestor's size. The constructor reads the attributes once into final fields. onMeasure
 * then takes the content bounds from the specs minus padding, may shrink them using that ancestor,
 * and passes EXACTLY specs built from the drawable's intrinsic size to super.onMeasure.
 */
package com.mivorio.dev842139.app982428;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor used as the size reference; -1 means none.
     */
    private final int ratioReferenceId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectScale is a flag set: 1 scales by width, 2 scales by height.
        scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
        scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
        ratioReferenceId = a.getResourceId(R.styleable.AspectRatioImageView_ratioReference, -1);
        // Both ratios default to 1, and the ancestor lookup is skipped entirely when both stay 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content-box bounds; these can go negative when padding exceeds the spec size, or be 0
        // under an UNSPECIFIED spec.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // The lookup runs only when a reference id is set and at least one ratio differs from 1.
        if (ratioReferenceId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up the ancestor views and stops at the first one whose id matches.
            while (parent instanceof View) {
                View referenceView = (View) parent;
                if (referenceView.getId() == ratioReferenceId) {
                    ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width wins; MATCH_PARENT, WRAP_CONTENT or 0 fall back to
                        // the measured width, which is 0 before the ancestor's first measure.
                        double refWidth = params.width > 0 ? params.width : referenceView.getMeasuredWidth();
                        // Example: a reference width of 400 with ratio 0.5 and 20 px of horizontal
                        // padding gives 180.
                        double newWidth = refWidth * widthRatio - hPadding;
                        double newHeight;
                        if (params.height > 0) {
                            newHeight = params.height * heightRatio - vPadding;
                        } else {
                            newHeight = referenceView.getMeasuredHeight() * heightRatio - vPadding;
                        }
                        // The reference can only shrink the bounds, never grow them, and
                        // non-positive results are ignored.
                        if (newWidth > 0 && maxWidth > newWidth) {
                            maxWidth = newWidth;
                        }
                        if (newHeight > 0 && maxHeight > newHeight) {
                            maxHeight = newHeight;
                        }
                    }
                    // The search ends at the first matching ancestor even if it has no layout
                    // params.
                    break;
                }
                parent = referenceView.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (scaleByWidth && scaleByHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so no ratio exists and default
                // measuring is used.
                if (w <= 0 || h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller factor fits the drawable inside both bounds and keeps its ratio.
                // Example: 200x100 in 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding.
                // An UNSPECIFIED side, as in a scroll container, bounds nothing: the other side decides.
                double factor = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / w)
                        : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxHeight / h)
                        : Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight /h));
                // Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY makes the
                // ImageView accept these sizes as given.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(w * factor + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(h * factor + 0.5) + vPadding, MeasureSpec.EXACTLY)
                );
            } else if (scaleByWidth) {
                double w = d.getIntrinsicWidth();
                if (w <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double h = d.getIntrinsicHeight();
                // The width spec passes through unchanged and only the height is derived. Example:
                // maxWidth 300 with a 200x100 drawable gives 150 plus vertical padding.
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(maxWidth * h / w + 0.5) + vPadding, MeasureSpec.EXACTLY)
                );
            } else if (scaleByHeight) {
                double h = d.getIntrinsicHeight();
                if (h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double w = d.getIntrinsicWidth();
                // This mirrors the width case: the height spec passes through and the width
                // follows the drawable's ratio.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(maxHeight * w / h + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                );
            } else {
                // With no scale flag set, it measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
