/*
 * Opens a store page for the link held in the Market105939_sublink string resource. MarketLinks
 * picks the store: Amazon first, then an alternate store, otherwise Google Play. Each branch
 * passes MarketLinks.openLink an app link plus a web URL.
 */
package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.widget.Toast;

public class Market105939 {

    public void runIntent(Context context){
        Context appCtx = context.getApplicationContext();
        // The resource is read through the application context, while openLink and the toast use
        // the caller's context.
        String link = appCtx.getResources().getString(R.string.Market105939_sublink);

        /* Making app smart Amazon links */
        if (MarketLinks.isAmazon()){
            String amazonId = MarketLinks.getAmazonId(link);

            String amazonLink;
            String amazonUrl;
            // An empty id means nothing usable was taken from the link, so a toast is shown
            // instead.
            if (amazonId.length() > 0){
                amazonLink = "amzn://apps/" + amazonId;
                amazonUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;

                MarketLinks.openLink(context, amazonLink, amazonUrl);
            }
            else {
                // No Amazon id could be taken from the link
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        }
        else if (MarketLinks.isAlternateStore()){
            String marketId = MarketLinks.getAlternateId(context, link);
            if (marketId == null || marketId.equals("")){
                // No alternate store link available, so nothing is opened
            } else {
                // The same id is passed as both the app link and the web URL.
                MarketLinks.openLink(context, marketId, marketId);
            }

        } else {
        //Making Google Play links smart
        String marketUri = "market://" + link;
        String marketUrl;

        if (link.startsWith("details?") || link.startsWith("developer?")){
            marketUrl = "http://play.google.com/store/apps/" + link;
        }
        else if (link.startsWith("dev?")){
            marketUrl = "https://play.google.com/store/apps/" + link;
        }
        else marketUrl = "http://play.google.com/store/" + link;

            MarketLinks.openLink(context, marketUri, marketUrl);
        }
    }

}
