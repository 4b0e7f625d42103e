package com.mivorio.dev616728.app604422;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of the abstract a(). This fragment adds no preferences itself.
     */
    @Override
    public final void a() {
    }

}
