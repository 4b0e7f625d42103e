/*
 * Routes Android activity lifecycle callbacks to a set of ad helpers and networks, and steps
 * through numbered fallback slots to pick the next network for an ad view. Every field is static,
 * so all instances and the static dispatch methods share the same helpers, indexes and flags.
 * getNextFallbackNetwork advances a shared index, marks the chosen network active with this
 * manager as its listener, finds a view by that network's priority and asks the network to load
 * into it; resetFallbackIndex restarts the scan.
 */
package com.mivorio.dev616728.app604422;

import android.app.Activity;
import android.view.View;

/**
 * Forwards activity lifecycle events to the ad network helpers and picks the next
 * fallback network when an ad fails.
 */
public final class FallbackAdManager implements AdNetworkListener {

    /**
     * The dispatch methods skip any of these references that is null; the interstitial helper is
     * the only one created in this class, lazily, when slot 8 is chosen.
     */
    private static NoOpInterstitialNetwork noOpInterstitialNetwork;
    private static NoOpBannerNetwork noOpBannerNetwork;
    private static NoOpAdNetwork noOpAdNetwork;
    private static BannerHelper bannerHelper;
    private static InterstitialHelper interstitialHelper;
    private static NativeHelper nativeHelper;
    private static VideoHelper videoHelper;
    private final static boolean useReserveNetwork = false;
    /**
     * When set, slot 8 of the fallback scan selects the interstitial helper; the flag also feeds
     * the bound below.
     */
    private static final boolean useEighthNetwork = false;

    /**
     * Inclusive upper bound of the fallback scan: with the flag set it is max(1, 9) = 9 and with
     * it cleared max(0, 9) = 9, so the scan reaches slot 9 either way.
     */
    private static final int maxFallbackIndex = Math.max(useEighthNetwork ? 1 : 0, 9);

    private static ConfigLoader configLoader;

    private static AnalyticsTracker analyticsTracker;
    private static LifecycleHandler lifecycleHandler;

    /**
     * Last slot tried by getNextFallbackNetwork; it starts at 0, so the first scan begins at slot
     * 1, and resetFallbackIndex puts it back to 0.
     */
    private static int currentFallbackIndex;

    private static int bannerNetworkId = -1;
    private static int interstitialNetworkId = -1;
    private static int nativeNetworkId = -1;
    private static int videoNetworkId = -1;
    private static int retryCount = 0;

    private static int lastBannerIndex = -1;
    private static int lastInterstitialIndex = -1;
    private static int lastNativeIndex = -1;
    private static int lastVideoIndex = -1;

    private static int bannerLoadCount = -1;
    private static int interstitialLoadCount = -1;
    private static int nativeLoadCount = -1;
    private static int videoLoadCount = -1;
    private static int bannerFailCount = -1;
    private static int interstitialFailCount = -1;
    private static int nativeFailCount = -1;
    private static int videoFailCount = -1;
    private static int bannerTimeoutCount = -1;
    private static int interstitialTimeoutCount = -1;
    private static int nativeTimeoutCount = -1;
    private static boolean initialized = false;

    /**
     * Calls onCreate on each held component in one fixed order: the lifecycle handler, analytics
     * and config first, then the ad helpers and networks, skipping any null field. dispatchStart
     * and dispatchResume keep the same order.
     */
    static void dispatchCreate(final Activity activity) {
        if (lifecycleHandler != null) {
            lifecycleHandler.onCreate(activity);
        }
        if (analyticsTracker != null) {
            analyticsTracker.onCreate(activity);
        }
        if (configLoader != null) {
            configLoader.onCreate(activity);
        }
        if (bannerHelper != null) {
            bannerHelper.onCreate(activity);
        }
        if (interstitialHelper != null) {
            interstitialHelper.onCreate(activity);
        }
        if (noOpInterstitialNetwork != null) {
            noOpInterstitialNetwork.onCreate(activity);
        }
        if (nativeHelper != null) {
            nativeHelper.onCreate(activity);
        }
        if (noOpBannerNetwork != null) {
            noOpBannerNetwork.onCreate(activity);
        }
        if (noOpAdNetwork != null) {
            noOpAdNetwork.onCreate(activity);
        }
        if (videoHelper != null) {
            videoHelper.onCreate(activity);
        }
    }

    static void onStartStub() {
    }

    static void dispatchStart(final Activity activity) {
        if (lifecycleHandler != null) {
            lifecycleHandler.onStart(activity);
        }
        if (analyticsTracker != null) {
            analyticsTracker.onStart(activity);
        }
        if (configLoader != null) {
            configLoader.onStart(activity);
        }
        if (bannerHelper != null) {
            bannerHelper.onStart(activity);
        }
        if (interstitialHelper != null) {
            interstitialHelper.onStart(activity);
        }
        if (noOpInterstitialNetwork != null) {
            noOpInterstitialNetwork.onStart(activity);
        }
        if (nativeHelper != null) {
            nativeHelper.onStart(activity);
        }
        if (noOpBannerNetwork != null) {
            noOpBannerNetwork.onStart(activity);
        }
        if (noOpAdNetwork != null) {
            noOpAdNetwork.onStart(activity);
        }
        if (videoHelper != null) {
            videoHelper.onStart(activity);
        }
    }

    static void onResumeStub() {
    }

    static void dispatchResume(final Activity activity) {
        if (lifecycleHandler != null) {
            lifecycleHandler.onResume(activity);
        }
        if (analyticsTracker != null) {
            analyticsTracker.onResume(activity);
        }
        if (configLoader != null) {
            configLoader.onResume(activity);
        }
        if (bannerHelper != null) {
            bannerHelper.onResume(activity);
        }
        if (interstitialHelper != null) {
            interstitialHelper.onResume(activity);
        }
        if (noOpInterstitialNetwork != null) {
            noOpInterstitialNetwork.onResume(activity);
        }
        if (nativeHelper != null) {
            nativeHelper.onResume(activity);
        }
        if (noOpBannerNetwork != null) {
            noOpBannerNetwork.onResume(activity);
        }
        if (noOpAdNetwork != null) {
            noOpAdNetwork.onResume(activity);
        }
        if (videoHelper != null) {
            videoHelper.onResume(activity);
        }
    }

    static void onPauseStub() {
    }

    @Override
    public void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    /**
     * Finds the next ad network and attempts to show it within the ad view.
     */
    @Override
    public void getNextFallbackNetwork(final Activity context, View adViewGroup) {
        // A null ad view returns before the index moves, so the next call starts from the same
        // slot.
        if (adViewGroup == null) {
            return;
        }

        FallbackAdNetwork network = null;
        // The pre-increment writes back to the shared index before the scan, so the index rises by
        // one on every call even when no slot matches; starting from 0, the scan covers slots 1
        // through 9.
        for (int index = ++currentFallbackIndex; index <= maxFallbackIndex; index++) {
            if (useEighthNetwork && index == 8) {
                // Records the matched slot, so the next call resumes at slot 9.
                currentFallbackIndex = index;

                if (interstitialHelper == null) {
                    interstitialHelper = new InterstitialHelper();
                }
                network = interstitialHelper;
                break;
            }
        }

        if (network != null) {
            // The chosen network reports back to this manager and is flagged active before it is
            // asked to load.
            network.listener = this;
            network.active = true;
        }

        if (network == null) {
            return;
        }

        final int networkPriority = network.getPriority();

        // Looks up the publisher view inside the ad view group by the network's priority; when
        // none is found, the network stays active but nothing is loaded into it.
        final View publisherView = ViewLookup.findView(adViewGroup, networkPriority);
        if (publisherView != null) {
            network.canLoadInView(context, publisherView);
        }
    }
}
