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
	public final void onError(final String tmpLastBadHtml, final int shoutcastResult) {
		// Only results -3 and -1 keep the returned HTML on the owner. Other failure codes are
		// ignored.
		switch(shoutcastResult) {
			case -3:
			case -1: {
				owner.lastBadHtml = tmpLastBadHtml;
				break;
			}
		}
	}
};
