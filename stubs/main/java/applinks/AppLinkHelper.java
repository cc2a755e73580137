package applinks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the app-links helper: the target of the App Links data the intent carries.
 */
public class AppLinkHelper
{
	public static Uri getTargetUrl(Activity activity, Intent intent)
	{
		Bundle appLinkData = intent.getBundleExtra("al_applink_data");
		if (appLinkData == null || appLinkData.getString("target_url") == null)
			return null;
		return Uri.parse(appLinkData.getString("target_url"));
	}
}
