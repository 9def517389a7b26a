package com.miritix.abba;

/** The view attribute arrays that the app's custom views read. */
final class ViewAttrs {
	private ViewAttrs() {}

	static final class Styleable {
		private Styleable() {}

		/** dimensionFlags, heightRatio, ratioParent, widthRatio: indices 0 to 3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
