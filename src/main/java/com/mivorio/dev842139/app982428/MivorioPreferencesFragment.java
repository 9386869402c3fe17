/*
 * A preference fragment that adds no preferences: onCreatePreferences is empty, so the screen
 * stays blank.
 */
package com.mivorio.dev842139.app982428;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
