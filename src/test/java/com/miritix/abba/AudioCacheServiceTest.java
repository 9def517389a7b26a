/*
 * Robolectric tests for AudioCacheService: downloading, cancelling, deleting, saving, loading and
 * switching cache files, run against a local HTTP server. Each test builds a fresh service,
 * records every local cache broadcast, and runs the helper services synchronously. It does this by
 * draining the intents the shadow application recorded as started, then calling each helper's
 * onHandleIntent by reflection and idling the main looper so posted results arrive. Cache maps are
 * held statically across service instances, so setUp clears them. Most tests select a cache file
 * and run its loader before anything else.
 */
package com.miritix.abba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String CACHE = "audio_cache.dat";
	private static final String OLD_CACHE = "Audio549481_cache.dat";
	private static final String OTHER = "other_cache.dat";

	private Application app;
	private LocalRadioServer server;
	/**
	 * Filled in arrival order by the receiver; actions() and lastBroadcast() read it, and tests
	 * clear it so that only later broadcasts are checked.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private String track;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Registering null under each name drops any map an earlier test left in memory, because
		// the maps survive the service being destroyed.
		for (String name : new String[] {CACHE, OLD_CACHE, OTHER}) {
			AudioCacheService.registerCacheMap(name, null);
		}
		// Set before the server starts and cleared in tearDown, so the property doesn't reach
		// other test classes.
		System.setProperty("abba.radio.port", "0");
		server = LocalRadioServer.start();
		track = server.url("/files/tone3.ogg");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"ERROR", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction("com.miritix.abba.AudioCache.broadcast." + action);
		}
		// IntentFilter matching fails when an intent carries a category the filter lacks, so
		// CATEGORY_DEFAULT is added for any broadcast that has it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startService();
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
		System.clearProperty("abba.radio.port");
	}

	private void startService() {
		// Only onCreate runs here; commands are delivered later by calling onStartCommand
		// directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, which is where LocalBroadcastManager delivers
		// broadcasts, so assertions see what the code under test posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void command(String action, String extra, String value) {
		// Both the action and the extra key are built from fixed prefixes; for example, "DELETE"
		// with "FROM_URI" gives the DELETE action carrying the FROM_URI extra.
		Intent intent = new Intent("com.miritix.abba.AudioCache.action." + action, null, app, AudioCacheService.class);
		if (extra != null) {
			intent.putExtra("com.miritix.abba.extra." + extra, value);
		}
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	// Everything started since the last call
	private List<Intent> started() {
		List<Intent> intents = new ArrayList<Intent>();
		// getNextStartedService removes each intent it returns, so every call consumes the queue
		// and the next call only sees newer starts.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			intents.add(intent);
		}
		return intents;
	}

	// The one intent started for the given service since the last call
	private Intent startedFor(Class<?> target) {
		Intent found = null;
		for (Intent intent : started()) {
			// Every drained intent for another class is dropped, so tests must ask for targets in
			// the order their checks need them; two starts of the same target in one batch fail
			// the test.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
				assertNull("started twice: " + target.getSimpleName(), found);
				found = intent;
			}
		}
		return found;
	}

	// Runs a helper service's intent as its worker thread would
	private void handle(Intent intent) throws Exception {
		// The helper is created with the intent, and then its onHandleIntent runs on the test
		// thread instead of a worker thread. getDeclaredMethod only finds a method declared on
		// that exact class.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service helper = Robolectric.buildService(type, intent).create().get();
		Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(helper, intent);
		idle();
	}

	private void handleNext(Class<?> target) throws Exception {
		Intent intent = startedFor(target);
		assertNotNull("not started: " + target.getSimpleName(), intent);
		handle(intent);
	}

	private List<String> actions() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Keeps the text after the last dot, so ".AudioCache.broadcast.SAVED" becomes "SAVED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private Intent lastBroadcast(String name) {
		Intent last = null;
		for (Intent intent : broadcasts) {
			// The leading dot stops a short name from matching the tail of a longer one: ".LOADED"
			// doesn't match an action ending in "DOWNLOADED".
			if (intent.getAction().endsWith("." + name)) {
				last = intent;
			}
		}
		return last;
	}

	private void waitFor(String name) throws InterruptedException {
		// Polls for up to 200 rounds of 25 ms, about five seconds, for work that finishes off the
		// test thread, idling each round so its broadcast is delivered.
		for (int i = 0; i < 200 && lastBroadcast(name) == null; i++) {
			Thread.sleep(25);
			idle();
		}
		assertNotNull(name, lastBroadcast(name));
	}

	private static PendingIntent playIntent(Context context) {
		Intent play = new Intent("com.miritix.abba.audio.action.PLAY", null, context, AudioService.class);
		// plays() finds this request among started services by its PLAY action.
		return PendingIntent.getService(context, 7, play, PendingIntent.FLAG_IMMUTABLE);
	}

	private static int plays(List<Intent> intents) {
		int plays = 0;
		for (Intent intent : intents) {
			plays += "com.miritix.abba.audio.action.PLAY".equals(intent.getAction()) ? 1 : 0;
		}
		return plays;
	}

	private void select(String fileName) throws Exception {
		// selectCurrentFile starts AudioCacheLoader; running it here makes the file's entries
		// present before the test continues.
		service.selectCurrentFile(fileName);
		handleNext(AudioCacheLoader.class);
	}

	// Downloads the track into the current cache through the service's own download()
	private String downloadTrack() throws Exception {
		assertTrue(service.download(track, false, false, null));
		handleNext(FileDownloader.class);
		return service.getItemPath(track);
	}

	@Test
	public void downloadIntentCachesTheFileThenPlaysItOnceAndThenFindsItInCache() throws Exception {
		select(CACHE);
		Intent download = new Intent("com.miritix.abba.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		download.putExtra("com.miritix.abba.extra.FROM_URI", track);
		download.putExtra("com.miritix.abba.extra.AUTOPLAY", true);
		download.putExtra("com.miritix.abba.extra.AUTOPLAY_INTENT", playIntent(app));
		// Called without idling, so the QUEUED status and the foreground notification can be
		// checked before the downloader runs.
		service.onStartCommand(download, 0, 1);

		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());
		Intent fetch = startedFor(FileDownloader.class);
		assertEquals("audio/*", fetch.getStringExtra("com.miritix.abba.extra.ACCEPT_HEADER"));
		assertEquals(CACHE, fetch.getStringExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME"));
		assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(track).status);
		handle(fetch);

		String path = service.getItemPath(track);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		// The downloaded copy must match the bytes of the file the local server serves, byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/radio/tone3.ogg").toPath()),
				Files.readAllBytes(new File(path).toPath()));
		assertTrue(actions().containsAll(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED")));
		assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra("com.miritix.abba.extra.TO_PATH"));
		CacheItem item = service.getCacheItem(track);
		assertTrue(item.complete);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
		assertTrue(shadowOf(service).isForegroundStopped());
		// the play request is sent once, and the changed cache is saved
		List<Intent> after = started();
		assertEquals(1, plays(after));
		assertNotNull(after.stream().filter(i -> i.getComponent().getClassName()
				.equals(AudioCacheSaver.class.getName())).findFirst().orElse(null));

		broadcasts.clear();
		// A repeat download of a complete item starts no fetch, broadcasts only ALREADY_IN_CACHE
		// and leaves the item READY.
		assertTrue(service.download(track, false, false, null));
		idle();
		assertEquals(java.util.Collections.singletonList("ALREADY_IN_CACHE"), actions());
		assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra("com.miritix.abba.extra.TO_PATH"));
		assertNull(startedFor(FileDownloader.class));
		assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(track).status);
	}

	@Test
	public void downloadsThatStartNoDownloaderLeaveNoNotificationAndLaterDownloadsStillSaveTheCache() throws Exception {
		select(CACHE);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, download returns false and no foreground notification is ever
		// shown; the network is then restored for the later downloads.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.download(track, false, false, null));
		assertNull(shadowOf(service).getLastForegroundNotification());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		downloadTrack();
		handleNext(AudioCacheSaver.class);
		assertNotNull(lastBroadcast("SAVED"));

		// The already-cached path must also leave the service out of the foreground.
		assertTrue(service.download(track, false, false, null));
		idle();
		assertNotNull(lastBroadcast("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());
		broadcasts.clear();
		// With the second argument true, the cached item is fetched again, and the cache is saved
		// again afterwards.
		assertTrue(service.download(track, true, false, null));
		handleNext(FileDownloader.class);
		handleNext(AudioCacheSaver.class);
		assertEquals(CACHE, lastBroadcast("SAVED").getStringExtra("com.miritix.abba.extra.FILENAME"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelDownloadCancelsTheQueuedDownload() throws Exception {
		select(CACHE);
		assertTrue(service.download(track, false, false, null));
		Intent fetch = startedFor(FileDownloader.class);
		// Cancelling starts FileDownloader with a CANCEL action instead of acting on the queued
		// fetch directly.
		service.cancelDownload(track);
		Intent cancel = startedFor(FileDownloader.class);
		assertEquals("com.miritix.abba.FileDownloader.action.CANCEL", cancel.getAction());

		// The CANCEL is delivered through startCommand to the same downloader before the queued
		// fetch is handled, so the fetch runs already cancelled and leaves no file at its TO_PATH.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		downloader.withIntent(cancel).startCommand(0, 1);
		downloader.get().onHandleIntent(fetch);
		idle();

		assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(track).status);
		assertFalse(service.isItemCached(track));
		assertFalse(new File(fetch.getStringExtra("com.miritix.abba.extra.TO_PATH")).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedCopy() throws Exception {
		select(CACHE);
		String path = downloadTrack();
		assertTrue(new File(path).exists());

		// The delete finishes off the test thread, so waitFor polls for its broadcast.
		command("DELETE", "FROM_URI", track);
		waitFor("DELETED");
		assertEquals(path, lastBroadcast("DELETED").getStringExtra("com.miritix.abba.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemCached(track));
		// After a delete the item stays in the map with READY status but is no longer cached.
		assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(track).status);
		// nothing cached any more: nothing to delete
		assertFalse(service.deleteItem(track));

		// a delete that ends after the service is gone still marks its cache's copy deleted
		path = downloadTrack();
		broadcasts.clear();
		// The service is destroyed before the delete ends. The new service's selectCurrentFile
		// runs no loader, so the answer comes from the map still held in memory.
		assertTrue(service.deleteItem(track));
		controller.destroy();
		waitFor("DELETED");
		assertFalse(new File(path).exists());
		startService();
		service.selectCurrentFile(CACHE);
		assertFalse(service.isItemCached(track));
	}

	@Test
	public void saveCacheAndLoadCacheKeepTheEntriesAcrossServices() throws Exception {
		select(CACHE);
		// the first run has no cache file yet
		assertEquals("", lastBroadcast("ERROR").getStringExtra("com.miritix.abba.extra.FILE"));
		service.setItemStatus(track, CacheItem.CacheItemStatus.QUEUED);
		service.setItemSize(track, 1234);
		// SAVE_CACHE starts AudioCacheSaver, which writes the current map to the named file in app
		// storage.
		command("SAVE_CACHE", null, null);
		handleNext(AudioCacheSaver.class);
		assertEquals(CACHE, lastBroadcast("SAVED").getStringExtra("com.miritix.abba.extra.FILENAME"));
		assertTrue(app.getFileStreamPath(CACHE).exists());
		controller.destroy();

		// a new process: nothing in memory
		AudioCacheService.registerCacheMap(CACHE, null);
		startService();
		assertFalse(service.hasItem(track));
		select(CACHE);
		assertEquals(CACHE, lastBroadcast("LOADED").getStringExtra("com.miritix.abba.extra.FILENAME"));
		CacheItem item = service.getCacheItem(track);
		assertEquals(CacheItem.CacheItemStatus.QUEUED, item.status);
		assertEquals(1234, item.size);

		// a change made while a save runs is still unsaved after it
		command("SAVE_CACHE", null, null);
		Intent save = startedFor(AudioCacheSaver.class);
		// Moves the clock on, so the status change made next falls after the save began.
		SystemClock.sleep(1);
		service.setItemStatus(track, CacheItem.CacheItemStatus.READY);
		handle(save);
		Intent ifChanged = new Intent("com.miritix.abba.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		ifChanged.putExtra("com.miritix.abba.extra.ONLY_IF_CHANGED", true);
		// With ONLY_IF_CHANGED the saver starts only when something changed after the last save;
		// here the change made during the save counts.
		service.onStartCommand(ifChanged, 0, 1);
		assertNotNull(startedFor(AudioCacheSaver.class));

		broadcasts.clear();
		// LOAD_CACHE names the file explicitly and broadcasts LOADED alone once the loader runs.
		command("LOAD_CACHE", "FILENAME", CACHE);
		handleNext(AudioCacheLoader.class);
		assertEquals(java.util.Collections.singletonList("LOADED"), actions());
		assertTrue(service.hasItem(track));
	}

	@Test
	public void selectCurrentFileSwitchesCachesAndMergeAndDeleteFileTakesInTheOldOne() throws Exception {
		// an old per-screen cache file holding one entry
		select(OLD_CACHE);
		service.setItemStatus(track, CacheItem.CacheItemStatus.QUEUED);
		command("SAVE_CACHE", null, null);
		handleNext(AudioCacheSaver.class);
		controller.destroy();
		// Drops the old file's map from memory, so the later merge must read it from disk.
		AudioCacheService.registerCacheMap(OLD_CACHE, null);

		startService();
		select(CACHE);
		String other = server.url("/files/other.ogg");
		service.setItemSize(other, 5);
		// Merging keeps entries already in the current map (the size set for other) and adds the
		// old file's entries, then unregisters the old map and deletes its file.
		service.mergeAndDeleteFile(OLD_CACHE);
		handleNext(AudioCacheLoader.class);
		assertEquals(OLD_CACHE, lastBroadcast("LOADED").getStringExtra("com.miritix.abba.extra.FILENAME"));
		assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(track).status);
		assertEquals(5, service.getCacheItem(other).size);
		assertNull(AudioCacheService.getCacheMap(OLD_CACHE));
		// The old file is deleted off the test thread; this polls for it the same way as waitFor,
		// about five seconds at most.
		for (int i = 0; i < 200 && app.getFileStreamPath(OLD_CACHE).exists(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertFalse(app.getFileStreamPath(OLD_CACHE).exists());
		// the old file is not looked for again
		service.mergeAndDeleteFile(OLD_CACHE);
		assertNull(startedFor(AudioCacheLoader.class));

		// switching saves the current cache and starts the other one empty; switching back restores it
		service.selectCurrentFile(OTHER);
		List<Intent> intents = started();
		// Exactly two starts, in order: the saver for the cache being left, then the loader for
		// the new file.
		assertEquals(2, intents.size());
		assertEquals(CACHE, intents.get(0).getStringExtra("com.miritix.abba.extra.FILENAME"));
		assertEquals(AudioCacheSaver.class.getName(), intents.get(0).getComponent().getClassName());
		assertEquals(OTHER, intents.get(1).getStringExtra("com.miritix.abba.extra.FILENAME"));
		assertFalse(service.hasItem(track));
		// No loader is run when switching back, so the restored entries come from the map kept in
		// memory.
		service.selectCurrentFile(CACHE);
		assertTrue(service.hasItem(track) && service.hasItem(other));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
		select(CACHE);
		// The download is queued for CACHE; the switch to OTHER happens before the fetch is
		// handled.
		assertTrue(service.download(track, false, true, playIntent(app)));
		Intent fetch = startedFor(FileDownloader.class);
		service.selectCurrentFile(OTHER);
		handleNext(AudioCacheLoader.class);
		broadcasts.clear();

		// The fetch ends while OTHER is current, so its result is not put in the current map but
		// handed to AudioCacheUpdater with SET_DOWNLOADED for the file the download began under.
		handle(fetch);
		assertFalse(service.hasItem(track));
		Intent update = startedFor(AudioCacheUpdater.class);
		assertEquals("com.miritix.abba.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
		assertEquals(CACHE, update.getStringExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME"));
		handle(update);

		assertEquals(track, lastBroadcast("DOWNLOADED").getStringExtra("com.miritix.abba.extra.FROM_URI"));
		assertEquals(1, plays(started()));
		assertTrue(shadowOf(service).isForegroundStopped());
		// the other cache holds the download, in memory and in its file
		service.selectCurrentFile(CACHE);
		assertTrue(service.isItemCached(track));
		assertTrue(new File(service.getItemPath(track)).exists());
		// Dropping the in-memory map and reading the file directly shows the updater also wrote
		// the change to disk.
		AudioCacheService.registerCacheMap(CACHE, null);
		assertTrue(AudioCacheLoader.read(app, CACHE).isCached(track));
	}

	@Test
	public void errorPathsLeaveNothingCached() throws Exception {
		select(CACHE);
		// a page is not an audio file
		String page = server.url("/nothing/7.html");
		assertTrue(service.download(page, false, false, null));
		Intent fetch = startedFor(FileDownloader.class);
		broadcasts.clear();
		handle(fetch);
		assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(page).status);
		Intent error = lastBroadcast("ERROR");
		assertEquals(page, error.getStringExtra("com.miritix.abba.extra.FILE"));
		assertTrue(error.getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(fetch.getStringExtra("com.miritix.abba.extra.TO_PATH")).exists());
		assertFalse(service.isItemCached(page));
		assertTrue(shadowOf(service).isForegroundStopped());

		// a file the server does not have
		String missing = server.url("/files/missing.ogg");
		assertTrue(service.download(missing, false, false, null));
		handleNext(FileDownloader.class);
		assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(missing).status);
		assertTrue(lastBroadcast("ERROR").getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE").contains("404"));

		// not connected: no download starts, and no cached copy is deleted
		String path = downloadTrack();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(NetworkState.isConnected());
		assertFalse(service.download(server.url("/files/tone4.ogg"), false, false, null));
		assertNull(startedFor(FileDownloader.class));
		assertFalse(service.deleteItem(track));
		assertTrue(new File(path).exists());
	}
}
