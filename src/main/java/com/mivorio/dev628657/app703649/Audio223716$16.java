package com.mivorio.dev628657.app703649;

/**
 * Error codes -3 and -1 keep the unusable HTML on the outer object. All other codes are ignored.
 */
final class Audio223716$16 implements HtmlTrackInfoTask.ResultListener {

    Audio223716$16(Audio223716 paramAudio223716, AudioItem paramAudioItem) {
		outer = paramAudio223716;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackInfo result) {
		Audio223716.showTrackInfoDialog(outer, item, result);
	}

	@Override
	public final void onError(String htmlContent, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				// Keep the HTML content that could not be used.
				outer.lastBadHtml = htmlContent;
				break;
		}
	}

    
	final Audio223716 outer;
	final AudioItem item;
	
}
