package com.miritix.abba;

final class Audio549481$18 implements Runnable {

	final Audio549481		audio;

	final AudioItem item;

	Audio549481$18(final Audio549481 tRont, final AudioItem item) {
		audio = tRont;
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

		audio.updateTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
