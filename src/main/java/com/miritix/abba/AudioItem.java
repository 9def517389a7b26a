/*
 * Value type for one playlist track, with mutable artist, album and year tags, that travels
 * between components as a Parcelable. isRemote and isAsset classify the uri by its prefix, and
 * isSameAs compares tracks by uri, title and type.
 */
package com.miritix.abba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (an asset path under the playlist folder, or an http(s) URL),
 * the texts shown for it and its type.
 */
public class AudioItem implements Parcelable {

	/** The kinds of entry the track type arrays name: file, live and playlist. */
	public enum Type {
		FILE, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** The type for a word of a track type array; an unknown word is a file. */
		public static Type fromName(String name) {
			for (Type type : values()) {
				// Case and surrounding spaces are ignored, so " Live " gives LIVE; null counts as
				// empty and, like any unknown word, gives FILE.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Shared by every caller of empty(), so its public tag fields must stay unwritten.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String uri, String title, String description, Type type) {
		// Null texts become empty strings, so uri, title and description can be compared and
		// measured without null checks; type is kept as given.
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are items for the same track; false when either is null. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// Description and tags are not compared, so the same track with new tags still counts as
		// the same.
		return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	public boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isAsset() {
		// An empty uri is neither remote nor an asset; any other uri without an http(s) prefix is
		// taken as an asset path.
		return !isRemote() && uri.length() > 0;
	}

	/** A uri that means something outside the app: a remote file or stream. */
	public boolean isUriShareable() {
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type goes by its name and comes back through valueOf; CREATOR reads the fields in
		// exactly this order, so the two must change together.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor turns null texts back into empty strings; the tags are assigned
			// exactly as read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
