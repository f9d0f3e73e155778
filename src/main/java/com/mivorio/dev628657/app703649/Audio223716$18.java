package com.mivorio.dev628657.app703649;

final class Audio223716$18 implements Runnable {

    Audio223716$18(Audio223716 paramAudio223716, AudioItem paramAudioItem) {
		outer = paramAudio223716;
		item = paramAudioItem;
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
		Audio223716.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
    final Audio223716 outer;
	final AudioItem item;
	
}
