package android.support.v7.preference;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the preference library's fragment: a() is where subclasses create their preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void a();
}
