package com.mivorio.dev628657.app703649;

/**
 * This fills the activity's track info fields from the fetched details and switches from the
 * progress dialog to the info dialog.
 */
final class TrackDetailsListener
	implements TrackInfoListener {

	final Audio223715 audio;
	final AudioItem item;

	TrackDetailsListener(Audio223715 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		audio.removeDialog(Audio223715.DLG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.infoTitle = item.title;
		// When details are null, artist, album and year are cleared to empty strings so values
		// from a previous track are not shown.
		if (details != null) {
			audio.infoArtist = details.artist;
			audio.infoAlbum = details.album;
			audio.infoYear = details.year;
		} else {
			audio.infoArtist = ""; //$NON-NLS-1$
			audio.infoAlbum = ""; //$NON-NLS-1$
			audio.infoYear = ""; //$NON-NLS-1$
		}
		audio.infoShoutcast = ""; //$NON-NLS-1$
		audio.infoDescription = item.description;
		audio.refreshTrackInfo();
		// The flag is set before syncTrackInfoState so the sync sees the dialog as showing.
		audio.showingTrackInfo = true;
		audio.syncTrackInfoState();
		audio.showDialog(Audio223715.DLG_SHOW_TRACK_INFO);
	}
}
