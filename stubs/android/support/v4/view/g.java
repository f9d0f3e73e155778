package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev628657.app703649.R;

/**
 * Stand-in for the support library's menu item helpers: shows a progress spinner in place of a
 * menu item, and takes it away.
 */
public final class g {

    private g() {
    }

    /** Hides the spinner. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows the spinner. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
