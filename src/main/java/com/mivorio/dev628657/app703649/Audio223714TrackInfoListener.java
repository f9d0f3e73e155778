/*
 * Callback that removes dialog 3 and resets the Audio223714's track info. It copies the item's
 * title and description, plus artist, album and year from the received details, then updates the
 * views, marks the info as showing, refreshes state and opens dialog 2.
 */
package com.mivorio.dev628657.app703649;

final class Audio223714TrackInfoListener implements TrackInfoListener {
	final Audio223714 audio;
	final AudioItem item;

	Audio223714TrackInfoListener(final Audio223714 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails trackInfo) {
		audio.removeDialog(3); // progress dialog
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only title and description filled in.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(2); // track info dialog
	}
}
