/*
 * Runnable that removes dialog 3, fills the owner's info fields from the AudioItem alone with
 * artist, album, year and comment left empty, and then shows dialog 2.
 */
package com.mivorio.dev628657.app703649;

final class Audio223717DialogUpdate implements Runnable {
	final AudioItem item;
	final Audio223717 owner;

	Audio223717DialogUpdate(Audio223717 p_owner, AudioItem p_item) {
		owner = p_owner;
		item = p_item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.prepareInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.buildTrackInfo();
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}
