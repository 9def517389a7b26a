/*
 * Runnable that ends Audio549481's track-info wait when there are no tags to read. It fills the
 * info fields with the item's title and description only, then opens the info dialog.
 */
package com.miritix.abba;

final class Audio549481EmptyTrackInfo implements Runnable {

	final Audio549481		audio;

	final AudioItem item;

	Audio549481EmptyTrackInfo(final Audio549481 activity, final AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same result as a null trackInfo: dialog 3 closes and dialog 2 opens with only
		// the title and description.
		audio.removeDialog(3);
		audio.hideLoadingState();
		audio.refreshTrackInfoView();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		// Called after every info field is set, so it sees this item's values and not the previous
		// ones.
		audio.updateTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
