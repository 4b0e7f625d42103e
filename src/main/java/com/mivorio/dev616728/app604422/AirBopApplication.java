package com.mivorio.dev616728.app604422;

import android.app.Application;

/**
 * Base of MivorioApplication.
 */
public class AirBopApplication extends Application {
}
