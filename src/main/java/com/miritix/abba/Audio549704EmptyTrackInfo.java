/*
 * Runnable that ends Audio549704's track-info wait when there are no tags to read. It sets the
 * trackInfo fields to the item's title and description with the rest blank, then opens the info
 * dialog.
 */
package com.miritix.abba;

final class Audio549704EmptyTrackInfo implements Runnable {

	final Audio549704		audio;

	final AudioItem item;

	Audio549704EmptyTrackInfo(final Audio549704 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Gives the same result as a null trackInfo: dialog 3 closes and dialog 2 opens with only
		// the title and description.
		audio.removeDialog(3);
		audio.hideLoadingState();
		audio.refreshTrackInfoView();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Called only once all six fields hold this item's values, so nothing from the previous
		// track remains.
		audio.updateTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
