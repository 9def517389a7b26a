/*
 * Delivers a track's tags to Audio549704. It writes them, with the item's title and description,
 * into the screen's trackInfo fields and swaps the waiting dialog for the info dialog.
 */
package com.miritix.abba;

final class Audio549704TrackInfoListener implements TrackInfoListener {

	final Audio549704		audio;

	final AudioItem item;

	Audio549704TrackInfoListener(final Audio549704 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// show track info
		audio.removeDialog(3);
		audio.hideLoadingState();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, showing only the title and description, with
		// artist, album and year blanked.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared on every call, so a shoutcast value from an earlier lookup never appears next to
		// file tags.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();

		audio.showDialog(2);
	}

}
