package com.mivorio.dev628657.app703649;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final private Audio223718 owner;

	TrackInfoErrorRunnable (Audio223718 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// Dialog 3 is removed first, so the toast appears without it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
