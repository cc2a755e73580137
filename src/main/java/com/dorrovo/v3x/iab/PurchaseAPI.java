package com.dorrovo.v3x.iab;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorrovo.v3x.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app purchases: the store connection, started with the product catalogue of the app.
 */
public abstract class PurchaseAPI implements Application.ActivityLifecycleCallbacks
{
	/**
	 * The products usually come from parseJson. Only ids in this list are reported.
	 */
	public abstract void init(IabListener listener, List<String> products, String publicKey);

	/**
	 * Product ids from the "purchases" array of the asset; an unreadable asset gives none.
	 */
	public static List<String> parseJson(Context context, String assetName)
	{
		List<String> products = new ArrayList<String>();
		try
		{
			InputStream stream = context.getAssets().open(assetName);
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			// The expected shape is {"purchases": ["id1", "id2"]}. Each element is read as a
			// string.
			JSONArray purchases = new JSONObject(new String(buffer, "UTF-8")).getJSONArray("purchases");
			for (int i = 0; i < purchases.length(); i++)
				products.add(purchases.getString(i));
		}
		catch (Exception e)
		{
			// A missing asset, bad JSON or a missing "purchases" key is only logged. Ids added
			// before the failure are kept.
			Logger.logException(e);
		}
		return products;
	}

	/**
	 * Empty callbacks, so a subclass overrides only the events it needs.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override
	public void onActivityStarted(Activity activity) {}
	@Override
	public void onActivityResumed(Activity activity) {}
	@Override
	public void onActivityPaused(Activity activity) {}
	@Override
	public void onActivityStopped(Activity activity) {}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override
	public void onActivityDestroyed(Activity activity) {}
}
