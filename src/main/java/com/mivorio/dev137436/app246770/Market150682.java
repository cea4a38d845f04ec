/*
 * Opens the app's store page from one sublink string resource. It builds an Amazon,
 * alternate-store or Google Play link pair, depending on which market MarketUtils reports, and
 * passes both links to openMarketLink.
 */
package com.mivorio.dev137436.app246770;

import android.content.Context;
import android.widget.Toast;

public class Market150682
{
  public void runIntent(Context context)
  {
    // Market link provided as a string resource
    String subLink = context.getApplicationContext().getResources().getString(R.string.Market150682_sublink);
    
    if (MarketUtils.isAmazonMarket())
    {
      String id = MarketUtils.getAmazonAppId(subLink);
      // An empty Amazon id shows a toast instead.
      if (id.length() > 0)
        MarketUtils.openMarketLink(context, "amzn://apps/" + id,
                "http://www.amazon.com/gp/mas/dl/" + id);
      else
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
    else if (MarketUtils.isAlternateMarket())
    {
      String id = MarketUtils.getAlternateMarketLink(context, subLink);
      // A null or empty result does nothing, with no toast.
      if (id != null && !id.equals(""))
        MarketUtils.openMarketLink(context, id, id);
    }
    else
    {
      String url = "market://" + subLink;
      String webUrl = "http://play.google.com/store/";
      if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
        webUrl += "apps/";
      else if (subLink.startsWith("dev?"))
        webUrl = "https://play.google.com/store/apps/";

      webUrl += subLink;
      MarketUtils.openMarketLink(context, url, webUrl);
    }
  }
}
