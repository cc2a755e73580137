package com.dorrovo.v3x;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics API
 */
public abstract class AnalyticsAPI implements Application.ActivityLifecycleCallbacks
{
	public static String serialNumber = Build.SERIAL;
	static String logTag = "AnalyticsAPI";

	/* ------------------------------------------------------------------------------------- */
	public enum Mode
	{
		Immediate,
		Start,
		End,
	}

	public abstract void trackEvent(String name, HashMap<String, String> params, Mode mode);

	
	/* ------------------------------------------------------------------------------------- */
	/**
	 * Returns the remote configuration value for the given key,
	 * or an empty string when there is none.
	 */
	public static String nativeGetRemoteConfig(String key)
	{
		// AppActivity.instance must already be set; a null remote value becomes an empty string,
		// so native callers never receive null.
		String res  = AppActivity.instance.getRemoteConfig(key);
		return (res==null)?"":res;
	}

	/* ------------------------------------------------------------------------------------- */
	/**
	 * Platform dependent implementation for tracking analytics events.
	 * @param event determines the event name.
	 * @param parameters determines the optional parameters as a JSON object.
	 * @param timed 1 starts a timed event, 2 ends it, anything else tracks it immediately.
	 */
	public static void nativeTrackEvent(String event, String parameters, int timed)
	{
		if (event != null)
			Logger.v(logTag, event);
		if (parameters != null)
			Logger.v(logTag, parameters);

		// Logging above runs first, so events are still logged when no analytics backend is
		// attached.
		if (AppActivity.instance.analytics == null)
			return;

		HashMap<String, String> params = new HashMap<String, String>();

		// A null or empty parameter string sends the event with an empty map instead of failing.
		if (parameters != null && parameters.length() > 0)
		{
			try
			{			
				JSONObject parameter = new JSONObject(parameters);
				for (Iterator dIter = parameter.keys(); dIter.hasNext();)
				{
					String item = dIter.next().toString();
					// getString coerces numbers, booleans and nested values to their text form, so
					// every value reaches the backend as a string.
					params.put(item, parameter.getString(item));
				}					
			}
			catch (JSONException e)
			{
				// A parse failure is only logged, and the event is still tracked with no
				// parameters.
				Logger.logException(e);
			}
		}		
		
		AppActivity.instance.analytics.trackEvent(event, params, timed==1?Mode.Start:(timed==2?Mode.End:Mode.Immediate));
	}

	public static String nativeGetConnectionType()
	{
		ConnectivityManager connectivity = (ConnectivityManager) AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network, for example in airplane mode.
		if (connectivity.getActiveNetworkInfo() == null)
			return "Unknown";
		return connectivity.getActiveNetworkInfo().getTypeName();
	}

	public static String nativeGetOperatingSystem()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String nativeGetLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String nativeGetCountry()
	{
		return Locale.getDefault().getCountry();
	}

	public native static void nativeSetPushImpact(int impact);
}
