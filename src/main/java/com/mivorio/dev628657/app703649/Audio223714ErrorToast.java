/*
 * Runnable that removes dialog 3 from the given Audio223714 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev628657.app703649;

import android.widget.Toast;

final class Audio223714ErrorToast implements Runnable {
	final Audio223714 audio;

	Audio223714ErrorToast(final Audio223714 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3); // progress dialog
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
