/*
 * Passes each track info result to the owner's onTrackInfoReceived along with the AudioItem given
 * at construction; for the two listed error codes the failing uri goes into the owner's
 * trackInfoError.
 */
package com.mivorio.dev628657.app703649;

/**
 * Records the uri only for ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE. All other codes are ignored.
 */
final class Audio223717ResultListener implements HtmlTrackInfoTask.ResultListener {
	final AudioItem item;
	final Audio223717 owner;

	Audio223717ResultListener(Audio223717 p_owner, AudioItem p_item) {
		owner = p_owner;
		item = p_item;
	}

	@Override
	public final void onResult(TrackInfo p_info) {
		owner.onTrackInfoReceived(item, p_info);
	}

	@Override
	public final void onError(String p_uri, int p_errorCode) {
		switch (p_errorCode) {
			case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			case HtmlTrackInfoTask.ERROR_NO_PAGE: {
				owner.trackInfoError = p_uri;
				break;
			}
		}
	}
}
