package com.mivorio.dev628657.app703649;

/**
 * This forwards a fetched TrackInfo to the activity's dialog and keeps the HTML for some error
 * codes.
 */
final class TrackInfoResultListener
	implements HtmlTrackInfoTask.ResultListener {

	final Audio223715 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio223715 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		audio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the HTML; the first case falls through to the second on
		// purpose. Every other code is ignored.
		switch (statusCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
		}
	}
}
