/*
 * Swaps the "getting track info" dialog for the track info dialog. Title and description come from
 * the item, and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev628657.app703649;

final class ShowTrackInfoRunnable implements Runnable {
	final private Audio223718 owner;
	final private AudioItem item;

	ShowTrackInfoRunnable(Audio223718 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio223718.GETTING_TRACK_INFO_DIALOG);
		
		Audio223718.clearTrackInfo(owner);
		// Prepared before the fields are filled in.
		Audio223718.prepareTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio223718.updateTrackInfoText(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(Audio223718.TRACK_INFO_DIALOG);
	}
};
