/*
 * Receives a track's tags for Audio549481. It copies them, with the item's title and description,
 * into the screen's info fields, then opens the info dialog in place of the waiting one.
 */
package com.miritix.abba;

final class Audio549481TrackInfoListener implements TrackInfoListener {

	final Audio549481		audio;

	final AudioItem item;

	Audio549481TrackInfoListener(final Audio549481 activity, final AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// show track info
		audio.removeDialog(3);
		audio.hideLoadingState();
		audio.infoTitle = item.title;
		// A null trackInfo still opens dialog 2, showing only the title and description, with
		// artist, album and year blanked.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// Always cleared here, so a value left from an earlier lookup does not show for this
		// track.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		audio.updateTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
}
