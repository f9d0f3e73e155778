package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEntriesAndOpensTheMarketLink() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // The row count follows the resource array, and the last row carries the rating label.
        assertEquals(classes.length, adapter.getCount());
        assertEquals("Rate this app", adapter.getItem(classes.length - 1));

        // Clicks with no view, using the last index for both the position and the id.
        list.performItemClick(null, classes.length - 1, classes.length - 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev628657.app703649", intent.getDataString());
    }

    @Test
    public void marketLinkBranches() {
        assertEquals("market://developer?id=Mivorio", marketIntent("developer?id=Mivorio").getDataString());
        assertEquals("market://dev?id=1", marketIntent("dev?id=1").getDataString());
        assertEquals("market://search?q=audio", marketIntent("search?q=audio").getDataString());
    }

    /**
     * Runs Market159806 with its sub-link string replaced by the given one.
     */
    private static Intent marketIntent(final String sublink) {
        final Context app = RuntimeEnvironment.getApplication();
        // The activity is built but not set up; it only serves as the context whose started
        // activities are recorded.
        Activity000 activity = Robolectric.buildActivity(Activity000.class).get();
        Resources base = app.getResources();
        // A Resources object built from the application's assets, metrics and configuration; it
        // answers only the sub-link id with the given string and defers every other id.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market159806_sublink ? sublink : super.getString(id);
            }
        };
        // The wrapper routes activity starts to the activity but hands back an application context
        // whose resources are the ones above, so runIntent reads the replaced sub-link.
        new Market159806().runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        });
        // The intent started through the wrapper is recorded on the activity's shadow.
        return shadowOf(activity).getNextStartedActivity();
    }
}
