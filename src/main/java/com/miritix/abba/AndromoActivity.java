/*
 * Base for the app's screens, with a fixed order of steps. In onCreate the subclass sets its
 * layout first, and only then is R.id.toolbar looked up and made the support action bar.
 * onPostCreate runs after the subclass's own onCreate and reports the toolbar's colours through
 * onToolbarSwatchReady. onStart and onStop post and withdraw one delayed ad load on a handler. Up
 * restarts the first parent screen with CLEAR_TOP and closes this one, and ThemeHelper decides
 * from a style name and the parent list whether Up applies.
 */
package com.miritix.abba;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it lays the screen out through the subclass's setContentView() hook, makes
 * the layout's toolbar the action bar, offers Up to a parent screen, tells the subclass the
 * toolbar's colours, and asks it to load its ad once the screen has started.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Created with the activity on the main thread, so delayedAdLoad runs there after the current
	 * message rather than inside onStart.
	 */
	private final Handler handler = new Handler();

	/**
	 * One shared Runnable, so that onStop's removeCallbacks can match exactly the post that
	 * onStart made.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** True when the layout's R.id.toolbar is to be the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** True when the toolbar shows Up, to the first of getParentClassNamesArray(). */
	protected abstract boolean isParentReachable();

	/** Class names of the screens this one is reached from; Up goes to the first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the toolbar's colours are known: its background colour and the colour of its
	 * text; -1 when there is none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Posted once the screen has started, for the screen to load its ad. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the toolbar lookup, because findViewById can only find R.id.toolbar
		// once the layout is set.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves the action bar unset instead of failing.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// onOptionsItemSelected checks the same isParentReachable before it acts on
				// android.R.id.home.
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/** After the subclass's onCreate, so the views it inflated there can take the colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// A background that is not a plain ColorDrawable (a gradient, an image or none) gives
			// -1; the text colour is whatever ColorUtils.getPrimaryColor returns for the toolbar's
			// context.
			onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
					ColorUtils.getPrimaryColor(toolbar.getContext()));
		} else {
			// With the toolbar disabled or absent, the subclass is still called once, with both
			// colours -1.
			onToolbarSwatchReady(-1, -1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Posted rather than called, so the ad load waits until onStart has returned.
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onStop() {
		// Withdraws a post that has not run yet, so a screen stopped right after starting never
		// loads its ad; the next onStart posts it again.
		handler.removeCallbacks(delayedAdLoad);
		super.onStop();
	}

	public void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		// Without a support action bar, because the toolbar is disabled or missing, the title goes
		// to the window instead.
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/**
	 * Completes the subclass's options menu. The base adds no items of its own, so
	 * addDefaultItems changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up returns to the parent screen, reusing it when it is already below this one. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP finishes the screens above an existing parent in the task and hands the
			// intent to that parent, rather than stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// This screen is closed as well, so Back from the parent does not come back here.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Decides whether a screen offers Up. */
	public static class ThemeHelper {

		/**
		 * True when the screen names a parent screen and its navigation style shows Up, which the
		 * "material" style does.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			// Example: style "material" with parents {"X"} gives true; any other style, or an
			// activity that is not an AndromoActivity, gives false.
			if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			// A null or empty list leaves Up nowhere to go.
			return parents != null && parents.length > 0;
		}
	}
}
