/*
 * Checks the launcher: its rows are the configured screen titles followed by a store link, each
 * screen row starts its configured class, the store row prefers a market link when something
 * handles it, and FallbackAdManager's static index moves as expected. JUnit makes a new instance
 * per test, so each test gets its own launcher.
 */
package com.mivorio.dev616728.app604422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    private final ListView list = (ListView) launcher.findViewById(R.id.launcher_list);

    /**
     * Clicks with no row view, using the position as the id too, and returns the activity the
     * launcher started, or null if none.
     */
    private Intent tap(int position) {
        list.performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherListsTheScreensAndTheStoreLink() {
        Resources res = launcher.getResources();
        String[] classes = res.getStringArray(R.array.launcher_screen_classes);
        List<String> expected = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.launcher_screen_titles)));
        expected.add(launcher.getString(R.string.launcher_store_link));
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        assertEquals(expected, rows);
        for (int i = 0; i < classes.length; i++) {
            // The store row is last, so only the first classes.length rows are tapped.
            assertEquals(classes[i], tap(i).getComponent().getClassName());
        }
    }

    @Test
    public void storeRowOpensTheMarketOrElseTheWebAddress() {
        String market = "market://details?id=com.mivorio.dev616728.app604422";
        // With nothing registered for the market URI, the launcher falls back to the web address.
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev616728.app604422",
                tap(list.getCount() - 1).getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        // Registering a handler for ACTION_VIEW on the market URI makes the same row send that URI
        // instead.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        assertEquals(market, tap(list.getCount() - 1).getDataString());
    }

    @Test
    public void fallbackSearchMovesOnePerCallAndFindsNoNetwork() {
        FallbackAdManager manager = new FallbackAdManager();
        // currentFallbackIndex is static and outlives each instance, so it is zeroed first.
        manager.resetFallbackIndex();
        // A null ad view leaves the index at 0; each call with a view moves it by one, so two
        // calls give 2, and no interstitial helper is created along the way.
        manager.getNextFallbackNetwork(launcher, null);
        assertEquals(0, (int) ReflectionHelpers.getStaticField(FallbackAdManager.class, "currentFallbackIndex"));
        FrameLayout adView = new FrameLayout(launcher);
        manager.getNextFallbackNetwork(launcher, adView);
        manager.getNextFallbackNetwork(launcher, adView);
        assertEquals(2, (int) ReflectionHelpers.getStaticField(FallbackAdManager.class, "currentFallbackIndex"));
        assertNull(ReflectionHelpers.getStaticField(FallbackAdManager.class, "interstitialHelper"));
        manager.resetFallbackIndex();
        assertEquals(0, (int) ReflectionHelpers.getStaticField(FallbackAdManager.class, "currentFallbackIndex"));
    }
}
