package com.mivorio.dev628657.app703649;

final class Audio223714ResultListener implements HtmlTrackInfoTask.ResultListener {
	final Audio223714 audio;
	final AudioItem item;

	Audio223714ResultListener(final Audio223714 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE keep the uri in lastBadHtml; other errors are
		// silently dropped.
		switch (code) {
			case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			case HtmlTrackInfoTask.ERROR_NO_PAGE:
				audio.lastBadHtml = uri;
				break;
		}
	}
}
