package com.mivorio.dev628657.app703649;

import android.app.Activity;
import android.widget.Toast;

/**
 * This closes dialog 3 and shows a long toast in place of track info, for any screen whose dialog
 * 3 is its progress dialog.
 */
final class TrackInfoErrorRunnable
	implements Runnable {

	final Activity audio;

	TrackInfoErrorRunnable(Activity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
