package com.mivorio.dev628657.app703649;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: builds the launcher and prints the texts on its screen.
 * Left out of the default test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        System.out.println(activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if( view instanceof TextView && view.isShown() ) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup) view;
            for( int i = 0; i < group.getChildCount(); i++ ) {
                print(group.getChildAt(i));
            }
        }
    }
}
