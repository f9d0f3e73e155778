/*
 * Runnable that removes dialog 3 and resets and refreshes the Audio223714's track info. It fills
 * in only the item's title and description, leaving the other fields empty, then updates the
 * views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev628657.app703649;

final class Audio223714DialogUpdate implements Runnable {
	final Audio223714 audio;
	final AudioItem item;

	Audio223714DialogUpdate(final Audio223714 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3); // progress dialog
		audio.resetTrackInfo();
		audio.refreshTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info dialog
	}
}
