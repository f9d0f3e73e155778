package com.mivorio.dev628657.app703649;

/**
 * ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE keep the stream's uri on the outer object. All other
 * codes are ignored.
 */
final class Audio223716ResultListener implements HtmlTrackInfoTask.ResultListener {

    Audio223716ResultListener(Audio223716 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		Audio223716.showTrackInfoDialog(outer, item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		switch (errorCode) {
			case HtmlTrackInfoTask.ERROR_NO_PAGE:
			case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
				// Keep the uri whose status page could not be used.
				outer.lastBadHtml = uri;
				break;
		}
	}

    
	final Audio223716 outer;
	final AudioItem item;
	
}
