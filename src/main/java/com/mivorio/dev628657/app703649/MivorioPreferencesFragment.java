/*
 * PreferenceFragmentCompat subclass that overrides a() with an empty body.
 */
package com.mivorio.dev628657.app703649;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
		// ignore
	}

}
