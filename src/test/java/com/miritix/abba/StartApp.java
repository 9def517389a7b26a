/*
 * Runs the app under Robolectric. It starts LocalRadioServer, finds every launcher activity of the
 * package through the PackageManager, and for each one binds AudioService and AudioCacheService,
 * sets up the activity and then pumps started services and the main looper. After that it prints
 * the screen's rows, control states and now-playing text and writes a PNG of the decor view under
 * target/. The finally block stops the radio even when a screen fails, and NATIVE graphics mode
 * lets the decor view be drawn into a real bitmap.
 */
package com.miritix.abba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: Robolectric hosts the app in place of a device. Starts the stand-in radio, launches
 * each launcher activity of the manifest, prints what its screen shows and saves a screenshot
 * under target/. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LocalRadioServer radio = LocalRadioServer.start();
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launcher, 0);
			for (ResolveInfo screen : screens) {
				// The manifest class must be an Activity subclass; otherwise asSubclass throws
				// ClassCastException.
				Class<? extends Activity> type = Class.forName(screen.activityInfo.name)
						.asSubclass(Activity.class);
				// New service instances are registered before each activity starts, so the
				// activity's bindService calls with these actions reach their binders.
				bindable(Robolectric.buildService(AudioService.class).create().get(),
						"com.miritix.abba.audio.action.START");
				bindable(Robolectric.buildService(AudioCacheService.class).create().get(),
						"com.miritix.abba.AudioCache.action.START");
				Activity activity = Robolectric.buildActivity(type).setup().get();
				// Fifty rounds advance the looper 5 seconds of simulated time in total, plus about
				// 1 second of real sleep, so work on other threads can make progress between
				// rounds.
				for (int i = 0; i < 50; i++) {
					runStartedServices();
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
				}
				show(activity);
			}
		} finally {
			radio.stop();
		}
	}

	/** As the system does: a bindService of the service's intent reaches its binder. */
	private static void bindable(Service service, String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, service.getClass());
		// Registers the binder from service.onBind under this intent and the service's component
		// name, so the shadow app hands it back when that intent is bound.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** As the system does: each startService reaches its service. */
	private static void runStartedServices() throws Exception {
		Intent next;
		// Polls until the queue is empty, so services started during another service's
		// startCommand are also run within the same call.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Service.class);
			// Each started intent gets its own new service instance, created and then given
			// startCommand with flags 0 and start id 1.
			Robolectric.buildService(type, next).create().startCommand(0, 1);
		}
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name + ": " + activity.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out are children, so rows off screen are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
		}
		int[] controls = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
				R.id.indicator_repeat, R.id.seekbar};
		StringBuilder states = new StringBuilder("  controls:");
		for (int id : controls) {
			View control = activity.findViewById(id);
			// Each control is shown as absent if it is not in the layout, hidden if it is not
			// VISIBLE, and otherwise enabled or disabled.
			states.append(' ').append(activity.getResources().getResourceEntryName(id)).append('=')
					.append(control == null ? "absent" : control.getVisibility() != View.VISIBLE ? "hidden"
							: control.isEnabled() ? "enabled" : "disabled");
		}
		System.out.println(states);
		System.out.println("  now playing: " + texts(activity.findViewById(R.id.track_title))
				+ " " + texts(activity.findViewById(R.id.time_current)) + " / "
				+ texts(activity.findViewById(R.id.time_total)));

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the PNG shows the screen as the
		// looper left it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file);
	}

	private static String texts(View view) {
		// A TextView gives its own text; a group is walked depth-first, joining the non-empty
		// texts of its children with " | ", so a row with two text children gives "A | B" and a
		// view with no text gives "".
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
