/*
 * Callback that removes dialog 3, fills the owner's info fields from the item's title and
 * description plus the received artist, album and year, and then shows dialog 2.
 */
package com.mivorio.dev628657.app703649;

final class Audio223717TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio223717 owner;

	Audio223717TrackInfoListener(Audio223717 p_owner, AudioItem p_item) {
		owner = p_owner;
		item = p_item;
	}

	@Override
	public final void onTrackInfo(TrackDetails p_info) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (p_info != null) {
			owner.infoArtist = p_info.artist;
			owner.infoAlbum = p_info.album;
			owner.infoYear = p_info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.buildTrackInfo();
		owner.infoDialogShown = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}
