/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev628657.app703649;

import android.widget.Toast;

final class Audio223717ErrorToast implements Runnable {
	final Audio223717 owner;

	Audio223717ErrorToast(Audio223717 p_owner) {
		owner = p_owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
