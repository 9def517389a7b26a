/*
 * Keeps a list of tracks with a current index and moves through it sequentially or in a shuffled
 * order, following the repeat mode. PlaylistBuilder makes the list either straight from resource
 * arrays or by expanding .m3u and .pls files, local assets or remote, into their entries;
 * PlaylistStore saves a Playlist as JSON and reads one back. Every call that takes a context sets
 * the static appContext, and expansion uses it to open asset playlist files, so such a call must
 * come before expanding assets. Builders and stores carry volatile states that another thread can
 * set to CANCELLED to stop a long expansion or read.
 */
package com.miritix.abba;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current index, its play modes and (while shuffling) its
 * play order. Asset tracks sit under {@link #folder}; the id is the name it was built with, so
 * two builds of one screen's list are the same playlist.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** How playlist-file entries are handled: AUTOMATIC, the manager's expander replaces them. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the list moves on: the user asked (MANUAL) or the current track ended (TRACK_END). */
	public enum AdvanceReason {
		MANUAL, TRACK_END
	}

	private static final String TAG = "Playlist";
	private static final String FOLDER = "audio";
	/**
	 * Matching is case-insensitive and yields the key, the entry number and the value, so
	 * "Title2=Song" gives "Title", "2" and "Song".
	 */
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

	/** The application, kept for the expander, which reads asset playlist files. */
	private static Context appContext;

	public final String id;
	public final String name;
	public final String folder = FOLDER;
	public String activityClassName;
	public String source;
	public String language;
	public String category;
	public String version;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	private final List<AudioItem> items;
	private int currentIndex;
	/** Indices into items in shuffled play order; made when first needed in SHUFFLE mode. */
	private int[] shuffleOrder;

	private Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		// An empty list starts at -1, so getCurrentItem gives null.
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	private static void keepContext(Context context) {
		if (context != null) {
			// Only the application context is kept, so the static field never holds on to a
			// screen.
			appContext = context.getApplicationContext();
		}
	}

	/** Called when a screen reconciles its list with the service's. */
	public static void onSync() {
		// Only writes a debug log line.
		Log.d(TAG, "syncing a playlist with the service's");
	}

	/** True when the arrays hold a playlist-file entry, which only expansion can resolve. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Keeping the context here lets a later expansion open asset playlist files.
		keepContext(context);
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array, so entries without a partner are never checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isPlaylistFile(types[i], files[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String type, String file) {
		final String lower = file.toLowerCase();
		// A .m3u or .pls name counts whatever the type word, in any letter case.
		return AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST || lower.endsWith(".m3u")
				|| lower.endsWith(".pls");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not range-checked: an invalid index makes getCurrentItem null and isCurrent false, and
		// moveNext then starts from the first track of the play order.
		currentIndex = index;
	}

	public boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: the same id, whatever its items and position. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same items at the same positions and the same current index. */
	public boolean matches(Playlist other) {
		// The cheap checks of id, index and size come before the item-by-item comparison.
		if (!isSamePlaylist(other) || other.currentIndex != currentIndex || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Both play the same items in the same order (their shuffle order when shuffling). */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// In SHUFFLE mode playOrder can create or replace either playlist's shuffle order, so this
		// check may change later moves.
		final int[] order = playOrder();
		final int[] otherOrder = other.playOrder();
		for (int i = 0; i < order.length; i++) {
			if (!items.get(order[i]).isSameAs(other.items.get(otherOrder[i]))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		// Example with four items and current index 2: rest is [0, 1, 3], shuffled perhaps to [3,
		// 0, 1], and the order becomes [2, 3, 0, 1]; with no valid current index all indices are
		// shuffled.
		final List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		if (isValidIndex(currentIndex)) {
			rest.add(0, currentIndex);
		}
		final int[] order = new int[rest.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rest.get(i);
		}
		shuffleOrder = order;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one left over from a different item count, is rebuilt, which
			// also puts the current track first.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// Sequential order is the identity, built afresh on each call.
		final int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. The end of a track with ONE_TRACK stays on it (a
	 * MANUAL move goes on); past the last track only ALL_TRACKS starts again at the first.
	 *
	 * @return false, the index unchanged, when there is no next track
	 */
	public boolean moveNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Returns true without changing the index, so the same track plays again.
		if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		final int[] order = playOrder();
		// A current index missing from the order gives -1 + 1, so the move lands on the first
		// track. Example: three items in sequence with current 2 give position 3, past the end, so
		// OFF returns false and ALL_TRACKS goes to 0.
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first only ALL_TRACKS goes on to
	 * the last.
	 *
	 * @return false, the index unchanged, when there is no previous track
	 */
	public boolean movePrevious() {
		if (items.isEmpty()) {
			return false;
		}
		final int[] order = playOrder();
		// An invalid current index gives -2, which counts as before the first track; ONE_TRACK
		// never holds a backward move.
		int position = positionOf(order, currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Builds a screen's list from its four resource arrays, or (made from an id and a name) expands
	 * the arrays for the playlist manager, replacing each playlist-file entry by its entries. An
	 * expansion can be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * Only the array-expanding addTracks moves PENDING to RUNNING, and only build moves
		 * RUNNING to FINISHED; a builder fed only from resource arrays stays PENDING.
		 */
		private enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public String name;
		public String activityClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String source;
		public String language;
		public String category;
		public String version;

		private final String id;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so the expansion loops see a cancel made on another thread.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
			keepContext(context);
			// With no id, build uses the name as the playlist id.
			this.id = null;
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** One item per entry of the arrays, typed by the type word. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			final Resources res = context.getResources();
			final String[] files = res.getStringArray(filesRes);
			final String[] titles = res.getStringArray(titlesRes);
			final String[] descriptions = res.getStringArray(descriptionsRes);
			final String[] types = res.getStringArray(typesRes);
			// titles, descriptions and types need at least as many entries as files, or indexing
			// throws ArrayIndexOutOfBoundsException; this overload never expands playlist files
			// and never changes the state.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
			return this;
		}

		/** Adds the entries, each playlist file replaced by the entries it lists. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only a fresh builder starts running; a cancelled, failed or finished one skips the
			// loop, and a second call keeps RUNNING.
			moveState(State.PENDING, State.RUNNING);
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				if (isPlaylistFile(types[i], files[i])) {
					try {
						readPlaylistFile(files[i], titles[i], descriptions[i]);
					} catch (IOException e) {
						Log.w(TAG, "cannot read playlist " + files[i], e);
						// FAILED ends the loop through its condition; items added so far stay, but
						// build then returns null.
						moveState(State.RUNNING, State.FAILED);
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
				}
			}
			return this;
		}

		private void readPlaylistFile(String file, String title, String description) throws IOException {
			final boolean remote = file.startsWith("http://") || file.startsWith("https://");
			// Asset files are opened under the audio folder through appContext, which must already
			// be set.
			final InputStream in = remote ? new URL(file).openStream()
					: appContext.getAssets().open(FOLDER + "/" + file);
			// Entries resolve against the file's own folder: "lists/a.m3u" gives "lists/", and
			// "a.m3u" gives "" because lastIndexOf returns -1.
			final String assetDir = file.substring(0, file.lastIndexOf('/') + 1);
			final boolean pls = file.toLowerCase().endsWith(".pls");
			// entry number (.pls) or position (.m3u) -> {location, info, length}
			final TreeMap<Integer, String[]> entries = new TreeMap<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String info = null;
				String length = null;
				String line;
				// A cancel stops reading between lines.
				while ((line = reader.readLine()) != null && state == State.RUNNING) {
					line = line.trim();
					final Matcher pair = PLS_LINE.matcher(line);
					if (pls) {
						if (pair.matches()) {
							final String[] entry = entries.computeIfAbsent(Integer.valueOf(pair.group(2)),
									k -> new String[3]);
							final String key = pair.group(1).toLowerCase();
							// The pattern allows only file, title and length, so anything that is
							// neither file nor title is length.
							entry["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = pair.group(3).trim();
						}
					} else if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						// Example: "#EXTINF:-1,Artist - Song" gives length "-1" and info "Artist -
						// Song"; "#EXTINF:120" gives length "120" and no info.
						length = comma < 0 ? line.substring(8) : line.substring(8, comma);
						info = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.put(entries.size(), new String[] { line, info, length });
						// The #EXTINF values belong to this location only and are cleared so the
						// next location doesn't inherit them.
						info = null;
						length = null;
					}
				}
			}
			// Iterating the sorted map puts .pls entries in number order even when File3 comes
			// before File1.
			for (String[] entry : entries.values()) {
				// A .pls entry with a title or length but no File line is skipped.
				if (entry[0] != null) {
					addEntry(toUri(remote, file, assetDir, entry[0]), entry[1], entry[2], title, description);
				}
			}
		}

		private static String toUri(boolean remote, String file, String assetDir, String entry) throws IOException {
			if (entry.startsWith("http://") || entry.startsWith("https://")) {
				return entry;
			}
			return remote ? new URL(new URL(file), entry).toString() : assetDir + entry;
		}

		/** An "Artist - Title" info gives both; a length of -1 marks a live stream. */
		private void addEntry(String uri, String info, String length, String title, String description) {
			// Example: "Artist - Song" gives artist "Artist" and title "Song"; "Song" gives that
			// title and no artist; no info gives the playlist file's title, and every entry takes
			// the file's description.
			final int dash = info == null ? -1 : info.indexOf(" - ");
			final String entryTitle = info == null || info.length() == 0 ? title
					: dash < 0 ? info : info.substring(dash + 3);
			final AudioItem item = new AudioItem(uri, entryTitle, description,
					length != null && "-1".equals(length.trim()) ? AudioItem.Type.LIVE : AudioItem.Type.FILE);
			if (dash >= 0) {
				item.artist = info.substring(0, dash);
			}
			items.add(item);
		}

		/** The playlist, or null when the expansion was cancelled or a playlist file could not be read. */
		public Playlist build() {
			// A builder that never ran stays PENDING and still builds; a cancel after finishing
			// makes later builds return null.
			moveState(State.RUNNING, State.FINISHED);
			if (state == State.CANCELLED || state == State.FAILED) {
				return null;
			}
			// The items are copied, so later additions to the builder don't reach the built
			// playlist.
			final Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(items));
			playlist.activityClassName = activityClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.source = source;
			playlist.language = language;
			playlist.category = category;
			playlist.version = version;
			return playlist;
		}

		/** Changes the state only from the given one, so a cancel from another thread is never lost. */
		private synchronized void moveState(State from, State to) {
			if (state == from) {
				state = to;
			}
		}

		public synchronized void cancel() {
			// Sets CANCELLED from any state, unlike moveState.
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Writes a playlist with its saved time as JSON to the app's files dir and reads it back. A
	 * read can be cancelled from another thread by setting {@link #state} to CANCELLED.
	 */
	public static class PlaylistStore {
		public enum State {
			IDLE, READING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public and volatile so another thread can cancel a read between chunks.
		 */
		public volatile State state = State.IDLE;
		/** When the file read was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == State.READING;
		}

		public boolean isWriting() {
			return state == State.WRITING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** Reads the file and its saved time; a missing file throws FileNotFoundException. */
		public void read(Context context, String filename) throws IOException {
			keepContext(context);
			// A store already cancelled reads nothing, and read never resets that state.
			if (state == State.CANCELLED) {
				return;
			}
			state = State.READING;
			final StringBuilder text = new StringBuilder();
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
			try {
				final char[] buffer = new char[4096];
				int count;
				// Cancellation is checked before each 4096-char chunk.
				while (state == State.READING && (count = reader.read(buffer)) != -1) {
					text.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			// A cancel during the read leaves json and timestamp as they were.
			if (state != State.READING) {
				return;
			}
			try {
				json = new JSONObject(text.toString());
				// A file without a timestamp, or text that is not JSON, ends in FAILED rather than
				// an exception.
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				Log.w(TAG, "bad playlist file " + filename, e);
				state = State.FAILED;
			}
		}

		/** The playlist the last read found. */
		public Playlist toPlaylist(Context context) throws IOException {
			keepContext(context);
			try {
				// json is set only by a read that parsed, so this needs an earlier successful
				// read.
				final JSONObject p = json.getJSONObject("playlist");
				final JSONArray array = p.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.getJSONObject(i);
					final AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
							o.getString("description"), AudioItem.Type.valueOf(o.getString("type")));
					item.artist = o.getString("artist");
					item.album = o.getString("album");
					item.year = o.getString("year");
					items.add(item);
				}
				final Playlist playlist = new Playlist(p.getString("id"), p.getString("name"), items);
				// Optional fields come back null when their key is absent.
				playlist.activityClassName = p.optString("activityClassName", null);
				playlist.source = p.optString("source", null);
				playlist.language = p.optString("language", null);
				playlist.category = p.optString("category", null);
				playlist.version = p.optString("version", null);
				playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
				// Restored as saved, without checking it against the item count.
				playlist.currentIndex = p.getInt("currentIndex");
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				// Unknown enum names throw IllegalArgumentException from valueOf; both kinds of
				// failure become one IOException.
				throw new IOException("bad playlist", e);
			}
		}

		/** Writes the playlist with the current time as its saved time. */
		public void write(Context context, String filename) throws IOException {
			// Needs the store made with a playlist; a nested class may read the playlist's private
			// items.
			state = State.WRITING;
			try {
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				final JSONObject p = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("activityClassName", playlist.activityClassName).put("source", playlist.source)
						.put("language", playlist.language).put("category", playlist.category)
						.put("version", playlist.version).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
						.put("items", array);
				// The saved time is taken at write time and comes back as timestamp on the next
				// read.
				final String text = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("playlist", p).toString();
				// MODE_PRIVATE replaces any earlier file of that name.
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				// Both failure paths set FAILED before the exception leaves.
				state = State.FAILED;
				throw new IOException("cannot write playlist", e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}
	}
}
