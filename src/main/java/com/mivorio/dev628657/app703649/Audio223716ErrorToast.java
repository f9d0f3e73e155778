/*
 * A Runnable that, when run, removes dialog 3 from the outer Audio223716 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev628657.app703649;

import android.widget.Toast;

final class Audio223716ErrorToast implements Runnable {

    Audio223716ErrorToast(Audio223716 outer) {
		this.outer = outer;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
    final Audio223716 outer;
	
}
