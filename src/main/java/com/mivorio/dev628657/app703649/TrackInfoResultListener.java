package com.mivorio.dev628657.app703649;

/**
 * This forwards a fetched TrackInfo to the activity's dialog and keeps the stream's uri for some
 * error codes.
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
	public final void onError(String uri, int statusCode) {
		// Only ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE keep the uri; the first case falls through to
		// the second on purpose. Every other code is ignored.
		switch (statusCode) {
		case HtmlTrackInfoTask.ERROR_NO_PAGE:
		case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml = uri;
		}
	}
}
