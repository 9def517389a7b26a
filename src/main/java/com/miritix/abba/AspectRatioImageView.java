package com.miritix.abba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Self sizing image view that maintains the aspect ratio of the image. */
public class AspectRatioImageView extends ImageView {

	// Set to true if the height should follow from the width and the image's aspect ratio.
	private final boolean	useWidthRatio;
	// Set to true if the width should follow from the height and the image's aspect ratio.
	private final boolean	useHeightRatio;
	// Fraction of the ratio container's width the image may use.
	private final double	widthRatio;
	// Fraction of the ratio container's height the image may use.
	private final double	heightRatio;
	// ID of the ancestor to use for the dimension ratio calculation.
	private final int		ratioParentId;

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet,
			final int defaultStyle) {
		super(context, attributeSet, defaultStyle);

		final TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.AspectRatioImageView, defaultStyle, 0);
		// dimensionFlags is a bit mask: value 1 turns on width-driven sizing and 2 turns on
		// height-driven sizing. A value of 3 turns on both.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 2) == 2;
		// A value of -1 means there is no ratio ancestor, so the size limit below is skipped.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		double measuredWidth;
		double measuredHeight;

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		final int measuredWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// These sizes exclude padding so the ratio applies to the image alone. Padding is added
		// back into the final specs.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the available size to a fraction of the ratio container's size.
		if (ratioParentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			// Searches upwards from the direct parent and uses the first ancestor with the id. If
			// no ancestor has it, nothing is limited. The walk ends at the window's root, whose
			// parent is not a View.
			View ratioContainer = getParent() instanceof View ? (View) getParent() : null;
			while (ratioContainer != null) {
				if (ratioContainer.getId() == ratioParentId) {
					// Check if we should use the parent view as a constraint for the width or height
					// ratios.
					double overrideWidth, overrideHeight;
					final ViewGroup.LayoutParams layoutParams = ratioContainer.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size is used as is. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the container's last measured size is used instead, which
						// is 0 before its first measure.
						if (layoutParams.width > 0) {
							overrideWidth = layoutParams.width;
						} else {
							overrideWidth = ratioContainer.getMeasuredWidth();
						}
						// Don't count padding.
						overrideWidth = (overrideWidth * widthRatio) - horizontalPadding;

						if (layoutParams.height > 0) {
							overrideHeight = layoutParams.height;
						} else {
							overrideHeight = ratioContainer.getMeasuredHeight();
						}
						// Don't count padding.
						overrideHeight = (overrideHeight * heightRatio) - verticalPadding;

						// A limit can only narrow the size, and a non-positive limit is ignored.
						// Example: a container 400 wide with ratio 0.5 and padding 20 gives a
						// content limit of 180.
						if (overrideWidth > 0 && measuredWidth > overrideWidth) {
							measuredWidth = overrideWidth;
						}
						if (overrideHeight > 0 && measuredHeight > overrideHeight) {
							measuredHeight = overrideHeight;
						}
					}
					break;
				}
				ratioContainer = ratioContainer.getParent() instanceof View ? (View) ratioContainer.getParent() : null;
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {
			int width = 0;
			int height = 0;

			final double bmpWidth = drawable.getIntrinsicWidth();
			final double bmpHeight = drawable.getIntrinsicHeight();

			if (useWidthRatio && useHeightRatio) {
				// With both flags set, the smaller factor is used so the image fits both ways.
				// Example: a 200x100 image in 300x300 gives factor 1.5, so 300x150 plus padding.
				double factor = Double.MAX_VALUE;

				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring.
				if (bmpWidth > 0 && bmpHeight > 0) {
					factor = Math.abs(measuredWidth / bmpWidth);
					factor = Math.min(factor, Math.abs(measuredHeight / bmpHeight));

					width = (int) ((bmpWidth * factor) + 0.5) + horizontalPadding;
					height = (int) ((bmpHeight * factor) + 0.5) + verticalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				if (bmpWidth > 0) {
					// Adding 0.5 rounds to the nearest pixel. Example: a 100x50 image at content
					// width 300 gives height 150 plus vertical padding.
					height = (int) ((bmpHeight * measuredWidth / bmpWidth) + 0.5) + verticalPadding;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				if (bmpHeight > 0) {
					width = (int) ((bmpWidth * measuredHeight / bmpHeight) + 0.5) + horizontalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
