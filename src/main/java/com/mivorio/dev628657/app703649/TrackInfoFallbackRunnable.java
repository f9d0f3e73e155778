/*
 * Closes the track-info progress dialog and opens the info dialog, filling in only the item's
 * title and description and leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev628657.app703649;

final class TrackInfoFallbackRunnable
	implements Runnable {

	final Audio223715 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio223715 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio223715.DLG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.syncTrackInfoState();
		audio.infoTitle = item.title;
		// These fields have no source here, so they get empty strings, the same values
		// TrackDetailsListener uses when its details are null.
		audio.infoArtist = ""; //$NON-NLS-1$
		audio.infoAlbum = ""; //$NON-NLS-1$
		audio.infoYear = ""; //$NON-NLS-1$
		audio.infoShoutcast = ""; //$NON-NLS-1$
		audio.infoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio223715.DLG_SHOW_TRACK_INFO);
	}
}
