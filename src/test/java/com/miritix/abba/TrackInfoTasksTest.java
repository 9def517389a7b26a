/*
 * Runs the app's background tasks under Robolectric and checks what each one hands to its
 * listener. DownloadTask reads stream status from a local radio server, while AssetLoadTask and
 * TrackInfoFetchTask read tags from the shadow MediaMetadataRetriever, which is loaded with
 * metadata first. Every task goes through finish. Listener results land in the instance fields,
 * which are reset before each run that checks them.
 */
package com.miritix.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * Only the live-stream test starts a server, so this stays null elsewhere, and stopRadio
	 * checks for that.
	 */
	private LocalRadioServer radio;
	private StreamInfo streamInfo;
	private String resultUri;
	/**
	 * Starts at 1, a code no assert expects, so a run whose onResult never fires fails every check
	 * of the code.
	 */
	private int resultCode = 1;
	private TrackInfo trackInfo;
	/**
	 * Shows that the listener was called even when it passed null, since trackInfo alone cannot
	 * tell a null report from no call.
	 */
	private boolean trackInfoReported;

	@After
	public void stopRadio() {
		if (radio != null) {
			radio.stop();
		}
	}

	/**
	 * Order matters: get blocks until the background work returns, and only then can idling the
	 * main looper run what the task posted there, which is where the asserts expect the listener
	 * results.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clears the earlier results first, so a call that reports nothing cannot pass on values left
	 * from the previous URL.
	 */
	private void readStatus(String streamUri) throws Exception {
		streamInfo = null;
		resultCode = 1;
		finish(new DownloadTask(new DownloadTask.Listener() {
			@Override
			public void onStreamInfo(StreamInfo info) {
				streamInfo = info;
			}

			@Override
			public void onResult(String uri, int code) {
				resultUri = uri;
				resultCode = code;
			}
		}).execute(streamUri));
		assertEquals(streamUri, resultUri);
	}

	/**
	 * One listener is shared by all metadata tasks, and each report overwrites trackInfo whole
	 * rather than merging fields.
	 */
	private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			trackInfo = info;
			trackInfoReported = true;
		}
	};

	@Test
	public void statusPageOfLiveStream() throws Exception {
		radio = LocalRadioServer.start();
		// Expected values follow the server's status line: 0 current listeners because nothing is
		// streaming, and status 1 because the server runs and its live file exists.
		readStatus(radio.url("/live/"));
		assertEquals(0, resultCode);
		assertEquals(1, streamInfo.streamStatus);
		assertEquals(LocalRadioServer.MAX_LISTENERS, streamInfo.maxListeners);
		assertEquals(LocalRadioServer.BITRATE_KBPS, streamInfo.bitrate);
		assertEquals(0, streamInfo.currentListeners);
		assertEquals(LocalRadioServer.SONG_TITLE, streamInfo.getSongTitle());

		// A URL that yields no status line must give -3 and the shared empty instance, checked by
		// identity.
		readStatus(radio.url("/other"));
		assertEquals(-3, resultCode);
		assertSame(StreamInfo.empty(), streamInfo);

		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so the request should fail to connect and report -1.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		readStatus("http://localhost:" + closedPort + "/live");
		assertEquals(-1, resultCode);
		assertSame(StreamInfo.empty(), streamInfo);
	}

	@Test
	public void tagsOfAssetAndRemoteFile() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone1.ogg");
		// The shadow returns metadata only for a data source equal to the one the task sets, so
		// this uses the same descriptor, start offset and length.
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		finish(new AssetLoadTask(trackInfoListener).execute(asset));
		assertEquals("Tone Artist", trackInfo.artist);
		// No album was registered for the asset, so it reads back as null.
		assertNull(trackInfo.album);
		assertEquals("2020", trackInfo.year);

		// No server runs on this port in this test; the shadow never connects, and the URL only
		// keys the metadata.
		String remote = "http://localhost:8765/files/tone3.ogg";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
		finish(new TrackInfoFetchTask(trackInfoListener).execute(remote));
		// Only an album was registered for this URL, so the artist from the asset run must not
		// carry over.
		assertNull(trackInfo.artist);
		assertEquals("Remote Album", trackInfo.album);

		// a file without tags reports null
		trackInfoReported = false;
		finish(new TrackInfoFetchTask(trackInfoListener).execute("http://localhost:8765/files/none.ogg"));
		assertEquals(true, trackInfoReported);
		assertNull(trackInfo);
	}
}
