/*
 * Measures AspectRatioImageView holding a 200 by 100 drawable (2:1) under exact specs. It checks
 * the measured size for each dimensionFlags value, and for a widthRatio tied to an ancestor with
 * or without the matching id. The view helper builds each view from a Robolectric attribute set,
 * and the measure helper forces exact sizes.
 */
package com.miritix.abba;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static AspectRatioImageView view(Activity activity, String flags, String widthRatio) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dimensionFlags, flags);
		if (widthRatio != null) {
			// The ratio attributes are added only when a ratio is given, so the flag-only cases
			// have no ratio parent at all.
			builder.addAttribute(R.attr.ratioParent, "@id/recycler")
					.addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet attributes = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void sizesFromTheImageRatioAndTheAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AspectRatioImageView byWidth = view(activity, "width", null);
		measure(byWidth, 300, 1000);
		assertEquals(300, byWidth.getMeasuredWidth());
		// Width flag: the width 300 is kept and the height follows the 2:1 image, 300 / 2 = 150,
		// ignoring the 1000 offered.
		assertEquals(150, byWidth.getMeasuredHeight());

		AspectRatioImageView byHeight = view(activity, "height", null);
		measure(byHeight, 1000, 60);
		// Height flag: the height 60 is kept and the width becomes 60 * 2 = 120.
		assertEquals(120, byHeight.getMeasuredWidth());
		assertEquals(60, byHeight.getMeasuredHeight());

		// both flags: the image fits both ways
		AspectRatioImageView both = view(activity, "width|height", null);
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		// In a 300 square, matching the width gives 300 by 150, which fits, while matching the
		// height would need 600 wide.
		assertEquals(150, both.getMeasuredHeight());

		// a ratio parent 400 wide at half its width limits the image's width to 200
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView limited = view(activity, "width", "0.5");
		parent.addView(limited);
		measure(limited, 300, 1000);
		assertEquals(100, limited.getMeasuredHeight());

		// no ancestor has the ratio parent id: the walk stops at the window's root, nothing is limited
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		AspectRatioImageView unmatched = view(activity, "width", "0.5");
		content.addView(unmatched);
		measure(unmatched, 300, 1000);
		assertEquals(150, unmatched.getMeasuredHeight());
	}
}
