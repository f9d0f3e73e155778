package com.mivorio.dev628657.app703649;

final class TrackInfoFetchListener implements HtmlTrackInfoTask.ResultListener {
	final private Audio223718 owner;
	final private AudioItem item;
	
	TrackInfoFetchListener(Audio223718 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String uri, final int shoutcastResult) {
		// Only ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE keep the uri on the owner. Other failure
		// codes are ignored.
		switch(shoutcastResult) {
			case HtmlTrackInfoTask.ERROR_NO_PAGE:
			case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE: {
				owner.lastBadHtml = uri;
				break;
			}
		}
	}
};
