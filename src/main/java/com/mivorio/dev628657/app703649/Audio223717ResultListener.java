package com.mivorio.dev628657.app703649;

/**
 * Records the message only for error codes -1 and -3. All other codes are ignored.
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
	public final void onError(String p_error, int p_errorCode) {
		switch (p_errorCode) {
			case -1:
			case -3: {
				owner.trackInfoError = p_error;
				break;
			}
		}
	}
}
