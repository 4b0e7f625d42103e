/*
 * Application class that installs MultiDex when its base context is attached. onCreate then keeps
 * the application context and resources in static fields and creates three singletons at startup.
 * The context is available through getAppContext; the leak watcher field is set to the disabled
 * RefWatcher.
 */
package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources appResources;

    static Context getAppContext() {
        return appContext;
    }

    @SuppressWarnings("UnusedDeclaration")
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;

        appResources = getResources();
        // The application context is stored, not the Application object, so it stays valid for the
        // life of the process.
        appContext = getApplicationContext();

        // Touch the singletons so they are created when the application starts
        Singleton config = Singleton.Holder.INSTANCE;

        AdHelper.getInstance();

        SessionStore sessionStore = SessionStore.Holder.INSTANCE;
    }
}
