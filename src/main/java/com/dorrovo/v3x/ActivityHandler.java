package com.dorrovo.v3x;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;

/**
 * Define callbacks for app lifecycle events.
 */
public abstract class ActivityHandler implements Application.ActivityLifecycleCallbacks {
	/**
	 * This class never sets enabled, timeStamp or tag; subclasses and callers decide their
	 * meaning.
	 */
	public boolean enabled;
	public long timeStamp;
	public String tag;

	public abstract int dispatch(String json, boolean inject, boolean raise, int dispatchID);

	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	public abstract byte[] saveState();

	public abstract void restoreState(byte[] state) throws IOException;

	/**
	 * Connects to the signed-in account of the backing service.
	 */
	public abstract void connect();
}
