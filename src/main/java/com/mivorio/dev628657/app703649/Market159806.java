package com.mivorio.dev628657.app703649;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market159806 {
	public void runIntent(Context context) {
		Resources res = context.getApplicationContext().getResources();
		String link = res.getString(R.string.Market159806_sublink);
		if (MarketUtils.isAmazon()) {
			String amazonId = MarketUtils.amazonId(link);
			// An empty id shows a toast instead of opening anything.
			if (amazonId.length() > 0)
				MarketUtils.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketUtils.hasAlternateStore()) {
			String storeLink = MarketUtils.findLink(context, link);
			// A null or empty result opens nothing and shows no message.
			if (storeLink != null && !storeLink.equals(""))
				MarketUtils.openLink(context, storeLink, storeLink);
		} else {
			String webLink;
			// The web path depends on the prefix: "details?" and "developer?" go under the apps
			// path over http, "dev?" goes under the apps path over https, and anything else goes
			// under the store root.
			if (link.startsWith("details?") || link.startsWith("developer?"))
				webLink = "http://play.google.com/store/apps/" + link;
			else if (link.startsWith("dev?"))
				webLink = "https://play.google.com/store/apps/" + link;
			else
				webLink = "http://play.google.com/store/" + link;
			MarketUtils.openLink(context, "market://" + link, webLink);
		}
	}
	
}
