package com.dorrovo.v3x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dorrovo.v3x.analytics.flurry.FlurryAnalyticsAPI;
import com.dorrovo.v3x.camera.AVCapture;
import com.dorrovo.v3x.game.GameAPI;
import com.dorrovo.v3x.iab.PurchaseAPI;
import com.dorrovo.v3x.messaging.NotificationAPI;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;

/**
 * Engine activity: holds the platform APIs, runs the startup steps (permission, expansion file,
 * resume) before initGame, and forwards frames, touches and lifecycle events to native code.
 */
public abstract class AppActivity extends FragmentActivity implements View.OnTouchListener
{
	/**
	 * State shared with the game API, the cloud save and the downloads.
	 */
	public static class GameState
	{
		/**
		 * Set from gameServicesAPI in AppActivity.onCreate. Downloader and the static game calls
		 * read it here, so it stays null until then.
		 */
		public static GameAPI gameAPI;
		/**
		 * One shared instance. Its updated flag is static state, so it outlives the activity.
		 */
		public static final GameState saveStatus = new GameState();
		/** Set when cloud data arrived that the game has not read yet. */
		public boolean updated;
	}

	/**
	 * Hands content:// downloads to the game API, which owns those Uris.
	 */
	public class Downloader
	{
		/**
		 * Needs GameState.gameAPI, which onCreate sets. The index is passed on as the request
		 * type.
		 */
		public void startDownload(URLRequest.DownloadTask task, int index, Uri uri)
		{
			GameState.gameAPI.handleRequestResult(task, index, uri);
		}
	}

	/**
	 * Set to the latest activity in onCreate. Until then getContext returns null.
	 */
	public static AppActivity instance;
	/**
	 * Always the same object as instance.
	 */
	public static AppActivity gameState;

	public final Downloader downloader = new Downloader();
	public SocialAPI facebookAPI;
	public SocialAPI defaultSocialAPI;
	public GameAPI gameServicesAPI;
	public GameAPI gameAPI;
	public ActivityHandler cloudAPI;
	public PurchaseAPI iabAPI;
	public NotificationAPI messagingAPI;
	public NotificationAPI notificationAPI;
	/** Created and registered for the activity lifecycle in onCreate. */
	public AnalyticsAPI analytics;

	/**
	 * While false, onTouch returns false and the view handles touches itself.
	 */
	public boolean inputEnabled = true;
	public String expansionFilePath;
	public boolean permissionPending;
	public String pendingPermission;
	public boolean resumePending;

	/**
	 * continueStartup checks only for the value 1, which onBeforeAppStarted sets.
	 */
	private int startupState;
	private boolean expansionReady;
	private boolean appReady;
	private int appNotification;

	public native static void native_onInitOS(String os, int sdk);
	public native static void native_onInitGameAPI(int api);
	public native static void native_onInitUUID(String uuid);
	public native static void native_onInitFS(String dataPath, String resourcePath, int mode);
	public native static int native_isCompatible();
	public native static void native_applicationDidFinishLaunching(String uri, String action);
	public native static int native_hasAppNotifications();
	public native static void native_onSurfaceCreated(int flags);
	public native static void native_onDisplayGeometryChanged(int rotation, int width, int height, int dpi);
	public native static void native_onDrawFrame();
	public native static int native_onEnterFullscreen();
	public native static int native_onJoystickSetup();
	public native static void native_onJoystickButton(int button, int value);
	public native static void native_onJoystickConnected(int source, int command, int value);
	public native static void native_onJoystickAxisMoved(int axis, int x, int y);
	public native static void native_onKeyEvent(int keyCode, int action);
	public native static void native_onTouchEvent(int action, int pointerId, float x, float y);
	public native static void native_onAccelerometerValues(int rotation, float x, float y, float z);
	public native static void native_onGyroscopeValues(int rotation, float x, float y, float z, float dt);
	public native static int native_onQuitRequested();
	public native static void native_onStart();
	public native static void native_onStop();
	public native static void native_onPause();
	public native static void native_onResume(Context context, Activity activity);
	public native static void native_onIabQueueCallback(int type, int status, String data);
	public native static void native_onLicenseExpired();

	/**
	 * Called by continueStartup, which calls it only while appReady is false.
	 */
	public abstract void initGame();

	public abstract void onDrawFrame(int frame);

	public abstract int getStoreType();

	public abstract SocialAPI getSocialAPI(int service);

	public abstract int requestPermission(String permission);

	public abstract String translateText(String text);

	public static Context getContext()
	{
		return instance;
	}

	/**
	 * Subclasses set the API fields before calling this; each one is joined to the name its readers
	 * use, then the startup steps begin.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		gameState = this;
		// These copies read the fields the subclass set before calling super.onCreate. A field set
		// later is not joined.
		defaultSocialAPI = facebookAPI;
		gameAPI = GameState.gameAPI = gameServicesAPI;
		NotificationAPI.setAPI(messagingAPI);
		// Registered after super.onCreate, so the analytics see this activity's start and stop,
		// which open and close the session.
		analytics = new FlurryAnalyticsAPI();
		getApplication().registerActivityLifecycleCallbacks(analytics);
		getApplication().registerActivityLifecycleCallbacks(new AVCapture(this));
		// Startup begins here. continueStartup still waits for the resume that follows onCreate.
		onCheckingAppPermissions();
	}

	public void onCheckingAppPermissions()
	{
		onBeforeAppStarted();
	}

	/**
	 * The permission is there: startup may go on once the expansion file is ready and the activity
	 * has resumed.
	 */
	public void onBeforeAppStarted()
	{
		permissionPending = false;
		// 1 is the state continueStartup requires.
		setStartupState(1);
	}

	/**
	 * The permission name is not checked. Any grant goes on with startup.
	 */
	public void onPermissionGranted(String permission)
	{
		onBeforeAppStarted();
	}

	/**
	 * This only records the request. The startup state is left as it is.
	 */
	public void setPendingPermission(String permission)
	{
		pendingPermission = permission;
		permissionPending = true;
	}

	public void setStartupState(int state)
	{
		startupState = state;
	}

	public void setExpansionReady(boolean ready)
	{
		expansionReady = ready;
	}

	/**
	 * Starts the game once permission, expansion file and a resume are all there; until then the
	 * resume stays pending.
	 */
	public void continueStartup()
	{
		// All four conditions are needed. A caller that meets one of them later calls this again;
		// here only onResume does.
		if (startupState == 1 && expansionReady && resumePending && !appReady)
		{
			// Cleared before initGame, so a nested continueStartup call cannot start the game a
			// second time.
			resumePending = false;
			initGame();
		}
	}

	public void setAppReady(boolean ready)
	{
		appReady = ready;
	}

	public boolean isRunning()
	{
		return appReady;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The surface is only resumed once the app is ready. Before that, startup owns the resume.
		if (appReady && GLESSurfaceView.instance != null)
			GLESSurfaceView.instance.onResume();
		// Set after the surface resume, so continueStartup sees that the activity is in the
		// foreground.
		resumePending = true;
		continueStartup();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// A paused activity never starts the game. The next onResume sets the flag again.
		resumePending = false;
		if (appReady && GLESSurfaceView.instance != null)
			GLESSurfaceView.instance.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every API sees every result and must ignore request codes that are not its own.
		// GameServicesAPI, for example, acts only on RC_DASHBOARD.
		if (defaultSocialAPI != null)
			defaultSocialAPI.handleActivityResult(requestCode, resultCode, data);
		if (cloudAPI != null)
			cloudAPI.handleActivityResult(requestCode, resultCode, data);
		if (gameAPI != null)
			gameAPI.onActivityResult(requestCode, resultCode, data);
	}

	public void renderFrame(int frame)
	{
		onDrawFrame(frame);
	}

	/**
	 * Each pointer goes to native code in surface coordinates; on a pointer down or up only the
	 * pointer that changed carries that action, the others move.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (!inputEnabled || !isRunning())
			return false;
		// Index and id differ: getActionIndex is a position in this event, while getPointerId
		// stays the same for a finger across events.
		int action = event.getActionMasked();
		boolean pointerAction = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			// Example: with a second finger down at index 1, pointer 1 is sent as
			// ACTION_POINTER_DOWN and pointer 0 as ACTION_MOVE.
			int pointerState = (pointerAction && i != event.getActionIndex()) ? MotionEvent.ACTION_MOVE : action;
			// scaleX and scaleY turn view pixels into surface pixels.
			native_onTouchEvent(pointerState, event.getPointerId(i),
					event.getX(i) * GLESSurfaceView.scaleX, event.getY(i) * GLESSurfaceView.scaleY);
		}
		return true;
	}

	public void requestQuit()
	{
		finish();
	}

	/**
	 * Immersive full screen: bars hidden until the user swipes, and hidden again afterwards.
	 */
	public void hideButtons(final View view)
	{
		// setSystemUiVisibility must run on the UI thread, so this may be called from any thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});
	}

	public void nativeHideUI()
	{
		hideButtons(getWindow().getDecorView());
	}

	/**
	 * State 2 means the game wants notifications: push authorization is asked once on that change.
	 */
	public void setAppNotification(int state)
	{
		// Push authorization is asked only on a change to 2. Repeated 2s ask nothing. The state is
		// stored even when there is no notificationAPI.
		if (state == 2 && appNotification != 2 && notificationAPI != null)
			notificationAPI.askForPushAuthorization(this);
		appNotification = state;
	}

	public void showMessage(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(AppActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A dialog that cannot be cancelled; its one button finishes the activity.
	 */
	public void showErrorDialog(int message, int button)
	{
		// Must run on the UI thread. Use showFatalError from other threads.
		new AlertDialog.Builder(this)
				.setMessage(getString(message))
				.setCancelable(false)
				.setPositiveButton(getString(button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.show();
	}

	/**
	 * Same dialog, from any thread.
	 */
	public void showFatalError(final int message, final int button)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showErrorDialog(message, button);
			}
		});
	}

	public String getRemoteConfig(String key)
	{
		return FirebaseRemoteConfig.getInstance().getString(key);
	}

	public String getDataPath()
	{
		// The app's own directory on external storage.
		return getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * With expansion set this is the main expansion file, else the named file under the data path.
	 */
	public String getResourcePath(String file, boolean expansion)
	{
		return expansion ? expansionFilePath : new File(getDataPath(), file).getAbsolutePath();
	}

	/**
	 * "~/name" names a file under the data path.
	 */
	public Uri resolveUri(String path)
	{
		// substring(1) drops the first character, whatever it is. Example: "~/a.png" gives <data
		// path>/a.png. An empty path throws StringIndexOutOfBoundsException.
		return Uri.fromFile(new File(getDataPath(), path.substring(1)));
	}

	public int getVersionCode()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// 0 when the package manager cannot find this package.
			return 0;
		}
	}
}
