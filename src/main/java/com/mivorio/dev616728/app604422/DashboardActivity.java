package com.mivorio.dev616728.app604422;

/**
 * Base of the home screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
