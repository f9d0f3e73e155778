package com.mivorio.dev628657.app703649;

final class Audio223714$16 implements HtmlTrackInfoTask.ResultListener {
	final Audio223714 audio;
	final AudioItem item;

	Audio223714$16(final Audio223714 ins, final AudioItem aitem) {
		audio = ins;
		item = aitem;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String result, int code) {
		// Only codes -1 and -3 keep the result in lastBadHtml; other errors are silently dropped.
		switch (code) {
			case -1:
			case -3:
				audio.lastBadHtml = result;
				break;
		}
	}
}
