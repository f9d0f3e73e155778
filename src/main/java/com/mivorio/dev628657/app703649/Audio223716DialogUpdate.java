/*
 * Fills the outer screen's track info with just the item's title and description, blanking the
 * other fields, then swaps progress dialog 3 for info dialog 2.
 */
package com.mivorio.dev628657.app703649;

final class Audio223716DialogUpdate implements Runnable {

    Audio223716DialogUpdate(Audio223716 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Show the track information that is already available.
		outer.removeDialog(3);
		Audio223716.clearTrackInfo(outer);
		Audio223716.prepareTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.shoutcastInfo = "";
		outer.trackDescription = item.description;
		// The views are refreshed from the new fields before dialog 2 is shown.
		Audio223716.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
    final Audio223716 outer;
	final AudioItem item;
	
}
