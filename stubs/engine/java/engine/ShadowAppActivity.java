package engine;

import android.app.Activity;
import android.content.Context;

import com.dorrovo.v3x.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Engine stand-in: the native methods of AppActivity, recorded by NativeEngine.
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity
{
	@Implementation protected static void native_onInitOS(String os, int sdk) { NativeEngine.call("native_onInitOS", os, sdk); }
	@Implementation protected static void native_onInitGameAPI(int api) { NativeEngine.call("native_onInitGameAPI", api); }
	@Implementation protected static void native_onInitUUID(String uuid) { NativeEngine.call("native_onInitUUID", uuid); }
	@Implementation protected static void native_onInitFS(String dataPath, String resourcePath, int mode) { NativeEngine.call("native_onInitFS", dataPath, resourcePath, mode); }
	@Implementation protected static int native_isCompatible() { return NativeEngine.call("native_isCompatible"); }
	@Implementation protected static void native_applicationDidFinishLaunching(String uri, String action) { NativeEngine.call("native_applicationDidFinishLaunching", uri, action); }
	@Implementation protected static int native_hasAppNotifications() { return NativeEngine.call("native_hasAppNotifications"); }
	@Implementation protected static void native_onSurfaceCreated(int flags) { NativeEngine.call("native_onSurfaceCreated", flags); }
	@Implementation protected static void native_onDisplayGeometryChanged(int rotation, int width, int height, int dpi) { NativeEngine.call("native_onDisplayGeometryChanged", rotation, width, height, dpi); }
	@Implementation protected static void native_onDrawFrame() { NativeEngine.call("native_onDrawFrame"); }
	@Implementation protected static int native_onEnterFullscreen() { return NativeEngine.call("native_onEnterFullscreen"); }
	@Implementation protected static int native_onJoystickSetup() { return NativeEngine.call("native_onJoystickSetup"); }
	@Implementation protected static void native_onJoystickButton(int button, int value) { NativeEngine.call("native_onJoystickButton", button, value); }
	@Implementation protected static void native_onJoystickConnected(int source, int command, int value) { NativeEngine.call("native_onJoystickConnected", source, command, value); }
	@Implementation protected static void native_onJoystickAxisMoved(int axis, int x, int y) { NativeEngine.call("native_onJoystickAxisMoved", axis, x, y); }
	@Implementation protected static void native_onKeyEvent(int keyCode, int action) { NativeEngine.call("native_onKeyEvent", keyCode, action); }
	@Implementation protected static void native_onTouchEvent(int action, int pointerId, float x, float y) { NativeEngine.call("native_onTouchEvent", action, pointerId, x, y); }
	@Implementation protected static void native_onAccelerometerValues(int rotation, float x, float y, float z) { NativeEngine.call("native_onAccelerometerValues", rotation, x, y, z); }
	@Implementation protected static void native_onGyroscopeValues(int rotation, float x, float y, float z, float dt) { NativeEngine.call("native_onGyroscopeValues", rotation, x, y, z, dt); }
	@Implementation protected static int native_onQuitRequested() { return NativeEngine.call("native_onQuitRequested"); }
	@Implementation protected static void native_onStart() { NativeEngine.call("native_onStart"); }
	@Implementation protected static void native_onStop() { NativeEngine.call("native_onStop"); }
	@Implementation protected static void native_onPause() { NativeEngine.call("native_onPause"); }
	@Implementation protected static void native_onResume(Context context, Activity activity) { NativeEngine.call("native_onResume", context, activity); }
	@Implementation protected static void native_onIabQueueCallback(int type, int status, String data) { NativeEngine.call("native_onIabQueueCallback", type, status, data); }
	@Implementation protected static void native_onLicenseExpired() { NativeEngine.call("native_onLicenseExpired"); }
}
