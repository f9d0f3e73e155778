/*
 * Takes the track details for one AudioItem and fills the outer Audio223716's track fields. The
 * title and description always come from the item, and artist, album and year come from the track,
 * or are set to empty strings when the track is null. It then refreshes the views, marks the track
 * info as showing, prepares the dialog and shows dialog 2, with dialog 3 removed first.
 */
package com.mivorio.dev628657.app703649;

final class Audio223716TrackInfoListener implements TrackInfoListener {

    Audio223716TrackInfoListener(Audio223716 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails track) {
		outer.removeDialog(3);
		Audio223716.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		if (track != null) {
			outer.trackArtist = track.artist;
			outer.trackAlbum = track.album;
			outer.trackYear = track.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.shoutcastInfo = "";
		outer.trackDescription = item.description;
		Audio223716.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio223716.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
	
    final Audio223716 outer;
	final AudioItem item;
	
}
