/*
 * Calls SetRingtoneService.onHandleIntent directly for an asset track and for a track served over
 * HTTP by LocalRadioServer, for each of the ringtone, notification and alarm types. After each
 * call it checks through the ContentResolver that the new default sound points to a MediaStore row
 * with the same bytes, filed under the matching standard folder with only the matching IS_ flag
 * set. set() sends every request and requires exactly one reply broadcast, and stopRadio() stops
 * the server after a test that started it.
 */
package com.miritix.abba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Null unless a test starts the server, which is why stopRadio checks it.
	 */
	private LocalRadioServer radio;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@After
	public void stopRadio() {
		if (radio != null) {
			radio.stop();
		}
	}

	/** Sends the intent the screens send and returns the one broadcast that answers it. */
	private Intent set(SetRingtoneService service, AudioItem item, int type) {
		// AUDIO_FOLDER "audio" is the asset folder the item's file name is looked up in, as
		// getAssets().open("audio/tone1.ogg") below shows.
		Intent intent = new Intent(service, SetRingtoneService.class);
		intent.putExtra("com.miritix.abba.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.miritix.abba.SetRingtoneService.AUDIO_FOLDER", "audio");
		intent.putExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", type);
		broadcasts.clear();
		service.onHandleIntent(intent);
		// Local broadcasts arrive on the main looper, so it is drained before the replies are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Success and failure each answer with exactly one broadcast, either RINGTONE_SET or
		// ERROR.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	private static byte[] read(InputStream in) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void setsEachSoundTypeFromAssetAndRemoteTrack() throws Exception {
		radio = LocalRadioServer.start();
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		// The receiver is registered before the first set() call, because set() only sees replies
		// that arrive after it clears the list.
		IntentFilter filter = new IntentFilter("com.miritix.abba.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.miritix.abba.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		ContentResolver resolver = service.getContentResolver();
		// These arrays run in parallel on i: types[i] goes with folders[i] and with the IS_ flag
		// at column i + 1, so for i = 1 (notification) only IS_NOTIFICATION must read 1.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		AudioItem asset = new AudioItem("tone1.ogg", "Tone 1", "", AudioItem.Type.FILE);
		AudioItem remote = new AudioItem(radio.url("/files/tone3.ogg"), "Tone 3", "", AudioItem.Type.FILE);
		byte[] assetBytes = read(service.getAssets().open("audio/tone1.ogg"));
		// The remote bytes are compared against stubs/radio/tone3.ogg, read relative to the
		// working directory.
		byte[] remoteBytes = Files.readAllBytes(new File("stubs/radio/tone3.ogg").toPath());
		// Each of the six calls must yield a different default URI than the call before, so no
		// call may reuse the previous row.
		Uri last = null;
		for (int i = 0; i < types.length; i++) {
			for (AudioItem item : new AudioItem[]{asset, remote}) {
				Intent answer = set(service, item, types[i]);
				// The reply's ERROR_MESSAGE serves as the assertion message, so a failed set shows
				// its reason.
				assertEquals(answer.getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE"),
						"com.miritix.abba.SetRingtoneService.RINGTONE_SET", answer.getAction());
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
				assertNotEquals(last, sound);
				last = sound;
				assertArrayEquals(item == asset ? assetBytes : remoteBytes, read(resolver.openInputStream(sound)));
				try (Cursor row = resolver.query(sound, columns, null, null, null)) {
					assertTrue(row.moveToFirst());
					assertEquals(folders[i] + "/", row.getString(0));
					for (int flag = 1; flag < columns.length; flag++) {
						// The column name is the message, so a wrong flag shows which one failed.
						assertEquals(columns[flag], flag == i + 1 ? 1 : 0, row.getInt(flag));
					}
				}
			}
		}

		// a track that cannot be read is an error with a message
		Intent answer = set(service, new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
		assertEquals("com.miritix.abba.SetRingtoneService.ERROR", answer.getAction());
		assertTrue(answer.getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE").contains("missing.ogg"));
	}
}
