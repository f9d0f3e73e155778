/*
 * Handles a track info result by closing the "getting track info" dialog and showing the track
 * info dialog. Title and description come from the item; artist, album and year come from the
 * details, or are blank when details is null.
 */
package com.mivorio.dev628657.app703649;

final class TrackInfoDisplayListener implements TrackInfoListener {
	final private Audio223718 owner;
	final private AudioItem item;
	TrackInfoDisplayListener(Audio223718 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackDetails details) {
		owner.removeDialog(Audio223718.GETTING_TRACK_INFO_DIALOG);

		Audio223718.clearTrackInfo(owner);
		
		owner.trackInfoTitle = item.title;

		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio223718.updateTrackInfoText(owner);

		owner.showingTrackInfo = true;

		// Prepared only after the text is updated, right before the dialog is shown.
		Audio223718.prepareTrackInfoDialog(owner);
		owner.showDialog(Audio223718.TRACK_INFO_DIALOG);
	}
};
