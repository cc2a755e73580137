/*
 * Sets up an OpenGL ES 2.0 surface whose color format and context handling depend on the device
 * and API level, and forwards input and pause/resume to a GameCallbacks listener. The constructor
 * reads depth and stencil sizes from the AppFeatures.json asset, then configureSurface installs
 * the context factory and an 8888 or 565 config chooser before the subclass's renderer. The static
 * eglContextLost flag is shared: once a context is destroyed or a listed device is seen, later
 * surfaces skip context preservation and 8888.
 */
package com.dorrovo.v3x;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GLESSurfaceView
 */
public abstract class GLESSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Receives the input events and game lifecycle calls this view forwards; onGamePause and
	 * onGameResume arrive on the GL thread.
	 */
	public interface GameCallbacks
	{
		public boolean onKeyDown(int keyCode, KeyEvent event);

		public boolean onKeyUp(int keyCode, KeyEvent event);

		public boolean onGenericMotionEvent(MotionEvent event);
		
		public void onGamePause();

		public void onGameResume();
	}

	/**
	 * Creates each context with the attribute list {clientVersionAttrib, 2}; a failed creation is
	 * printed and null is returned to GLSurfaceView.
	 */
	private static class EglContextFactory implements GLSurfaceView.EGLContextFactory
	{
		private static int clientVersionAttrib = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			EGLContext context = null;

			int[] attrib_list = { clientVersionAttrib, 2, EGL10.EGL_NONE };
			try
			{
				context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			Log.w(TAG, "ContextFactory::destroyContext");
			// Set statically so that surfaces configured afterwards ask for neither a preserved
			// context nor an 8888 config.
			eglContextLost = true;
			egl.eglDestroyContext(display, context);
		}
	}

	private static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		private static int renderableType = 0x0004; // EGL_OPENGL_ES2_BIT

		/**
		 * Base filter for eglChooseConfig; depth, stencil and exact channel sizes are matched
		 * afterwards in selectConfig.
		 */
		private static int configAttribs[] = new int[] {
			EGL10.EGL_RED_SIZE, 4, 
			EGL10.EGL_GREEN_SIZE, 4, 
			EGL10.EGL_BLUE_SIZE, 4, 
			EGL10.EGL_RENDERABLE_TYPE, renderableType, 
			EGL10.EGL_NONE 
		};

		public EglConfigChooser(int r, int g, int b, int a, int depth, int stencil)
		{
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			depthSize = depth;
			stencilSize = stencil;

			Logger.v(TAG, "ConfigChooser:");
			Logger.v(TAG, "DepthSize: " + depthSize);
			Logger.v(TAG, "RedSize: " + redSize);
			Logger.v(TAG, "GreenSize: " + greenSize);
			Logger.v(TAG, "BlueSize: " + blueSize);
		}

		/* Asks for configs with at least 4 bits per red, green and blue component
		 * that allow GLES 2.0 rendering, then picks the one matching the requested sizes.
		 */
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			int[] num_config = new int[1];
			// The first call passes a null array only to learn how many configs pass the filter,
			// so the second call can size its array.
			egl.eglChooseConfig(display, configAttribs, null, 0, num_config);// get size of filtered EGL_CONFIG list
			int numConfigs = num_config[0];

			if (numConfigs <= 0)
				AppActivity.instance.showFatalError(R.string.text_device_not_compatible, R.string.text_quit);

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configAttribs, configs, numConfigs, num_config); // get filtered EGL_CONFIG list

			return selectConfig(egl, display, configs);
		}

		/**
		 * Returns the first config whose depth and stencil are at least the requested sizes and
		 * whose red, green, blue and alpha sizes match exactly. If none matches and depthSize is
		 * 24 or more, depthSize drops to 16 and the list is scanned again; for example, 8,8,8,8
		 * with depth 24 on a device offering only 16-bit depth matches on the second pass. The
		 * lowered depthSize stays in the field.
		 */
		public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
		{
			while (true)
			{
				for (EGLConfig config : configs)
				{
					int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
					int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
					if ((d >= depthSize) && (s >= stencilSize))
					{
						int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
						int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
						int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
						int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
						if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize))
						{
							Logger.v(TAG, "chooseConfig:");
							Logger.v(TAG, "  R: " + r);
							Logger.v(TAG, "  G: " + g);
							Logger.v(TAG, "  B: " + b);
							Logger.v(TAG, "  D: " + d);
							return config;
						}
					}
				}

				if (depthSize < 24) 
					break;
				else
					depthSize = 16;
			}

			return null;
		}

		/**
		 * Reads one attribute into the reused tmpValue array, giving defaultValue when EGL reports
		 * failure.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
		{
			if (egl.eglGetConfigAttrib(display, config, attribute, tmpValue))
				return tmpValue[0];
			return defaultValue;
		}

		private int[]	tmpValue = new int[1];
		private int	redSize;
		private int	greenSize;
		private int	blueSize;
		private int	alphaSize;
		private int	depthSize;
		private int	stencilSize;
	}



	private final static String TAG = "GLSurfaceView";

	public static GLESSurfaceView instance;
	public int initCount = 0;

	public static float scaleX;
	public static float scaleY;

	/**
	 * When true, onPause pauses the GL thread instead of hiding the view, and a focus change does
	 * not re-show it.
	 */
	public boolean keepVisibleOnPause;
	public static boolean eglContextLost;
	/**
	 * Whether the EGL context is kept over a pause; the renderer settles it on surface creation.
	 */
	public boolean preserveEglContext;

	// presentation settings read from the AppFeatures.json asset
	boolean allowStereo = false;
	int depthBits = 16;
	int stencilBits = 0;
	boolean translucent = false;

	public abstract int getAppNotification();

	public abstract Renderer createRenderer();

	public GameCallbacks eventListener;

	public GLESSurfaceView(GameCallbacks callbacks, Context context)
	{
		super(context);
		// Must run before configureSurface so that the asset's depth and stencil sizes are the
		// ones used.
		loadFeatures(context, "AppFeatures.json");

		eventListener = callbacks;
		instance = this;
		initCount++;
		configureSurface(translucent, depthBits, stencilBits);
		setOnTouchListener(AppActivity.instance);
	}

	/**
	 * Waits for native rendering and then for GL rendering to finish; any exception is only logged
	 * with its stack trace.
	 */
	public static void flipEGL()
	{
		try
		{
			EGL10 egl = (EGL10) EGLContext.getEGL();
			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);
			egl.eglWaitGL();
		}
		catch (Exception e)
		{
			Log.v(TAG, "flipEGL(): " + e);
			for (StackTraceElement element : e.getStackTrace())
			{
				Log.v(TAG, element.toString());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first press of the back key is left unhandled so it travels on past this view;
		// repeated presses reach the listener.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			return false;
		return eventListener.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return eventListener.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return eventListener.onGenericMotionEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		super.surfaceChanged(holder, format, w, h);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Brings back a view that onPause hid with GONE once the window regains focus.
		if (!keepVisibleOnPause && hasFocus && getVisibility() == GONE)
			setVisibility(VISIBLE);
		requestFocus();
		setFocusableInTouchMode(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		// Queued after super.onResume, so the resume callback runs on the restarted GL thread.
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				if (eventListener!=null)
					eventListener.onGameResume();
			}
		});		
	};

	@Override
	public void onPause()
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				if (eventListener!=null)
						eventListener.onGamePause();
			}
		});
		
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// Hiding the view takes the place of GLSurfaceView.onPause; only keepVisibleOnPause views
		// pause the GL thread here.
		if (!keepVisibleOnPause)
		{
			setVisibility(GONE);
		}
		else
		{
			super.onPause();
		}
	}

	/**
	 * Reads the whole asset into one buffer sized by available(). A missing asset returns at once,
	 * and a missing "presentation" object throws and is caught, so the field defaults stay: no
	 * stereo, 16-bit depth, no stencil.
	 */
	void loadFeatures(Context context, String filename)
	{
		new HashMap<String, Boolean>();

		String json = null;
		try
		{
			InputStream stream = context.getAssets().open(filename);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			json = new String(buffer, "UTF-8");			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		
		JSONObject features = null;
		
		try
		{
			JSONObject parsed = new JSONObject(json);
			features = parsed.getJSONObject("presentation");
			if (features!=null)
			{
				allowStereo = features.optBoolean("allowStereo", false);
				depthBits = features.optInt("depth", 16);
				stencilBits = features.optInt("stencil", 0);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
	}


	private boolean isShooterDevice()
	{
		return Build.BOARD.contains("shooter");
	}

	private boolean isBlacklistedDevice()
	{
		String record = "\n" + "System properties\n";
		record += "-------------\n";
		record += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
		record += "\n OS API Level: " + Build.VERSION.SDK_INT;
		record += "\n Device: " + Build.DEVICE;
		record += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
		Log.v(TAG, record);

		if (Build.PRODUCT.equalsIgnoreCase("nakasi"))
			return true;

		if (Build.PRODUCT.equalsIgnoreCase("evitareul"))
			return true;

		if (Build.PRODUCT.equalsIgnoreCase("endeavoru"))
			return true;

		if (Build.PRODUCT.equalsIgnoreCase("p880"))
			return true;

		return false;
	}

	/**
	 * Listed devices are marked as having lost their context. Other devices on Honeycomb or later
	 * with no earlier loss get an 8888 config and a preserved context.
	 */
	private void configureSurface(boolean translucent, int depth, int stencil)
	{
		instance = this;

		// We want an 8888 ES2.x context, respectively
		setEGLContextClientVersion(2);					// directs Android to use ES2.0
		setFocusableInTouchMode(true);

		boolean supports8888 = false;
		
		if (isBlacklistedDevice() || isShooterDevice())
		{
			eglContextLost = true;
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !eglContextLost)
			{
				supports8888 = true;
				setPreserveEGLContextOnPause(true);
			}
		}

		// API level 16: no 8888 config and no translucency
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
		{
			supports8888 = false;
			translucent = false;
		}	
		
		// set format
		if (translucent)
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		setEGLContextFactory(new EglContextFactory());
		
		// -> to change buffer format this needs to be called before setRenderer()
		Logger.v(TAG, "GLESSurfaceView: Init. depth:" + depth + ", stencil:" + stencil);

		// default config
		EglConfigChooser config;
		if (supports8888)
			config = new EglConfigChooser(8, 8, 8, 8, depth, stencil);
		else
		{
			// The 565 path caps depth at 16; a depth of 24 from the asset becomes 16 here, while
			// the 8888 path keeps 24 and lets selectConfig fall back.
			if (depth > 16)
				depth = 16;
			config = new EglConfigChooser(5, 6, 5, 0, depth, stencil);
		}

		setEGLConfigChooser(config);
		setRenderer(createRenderer());
	}
}
