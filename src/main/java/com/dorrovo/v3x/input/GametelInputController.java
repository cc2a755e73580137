/*
 * Turns key presses from one kind of attached controller into button indices for an InputSink and
 * tracks whether such a controller is present. init builds a static key-to-button table and,
 * except on one legacy model, a broadcast receiver. onActivityResumed registers that receiver and
 * runs checkDevices, and onActivityPaused unregisters it. checkDevices sets the connected and
 * gametelDetected flags, and onKeyDown reads gametelDetected to decide whether to take keys at
 * all. On the legacy model no receiver is used, and from init on the controller is treated as
 * present.
 */
package com.dorrovo.v3x.input;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorrovo.resources.ResourceIndex;
import com.dorrovo.v3x.AppActivity;

public class GametelInputController extends InputController {
	private static String TAG = "GametelInputController";
	
	Context context;
	boolean connected;
	private boolean gametelDetected;
	private boolean legacyMode;

	InputSink sink;
	/**
	 * Static, so all instances share one table; each init rebuilds it from the devices attached at
	 * that moment.
	 */
	private static SparseIntArray buttonMap;
	BroadcastReceiver inputMethodReceiver;
	private boolean receiverRegistered;
	
	/***************************************************************
	 * Get application activity (cast application context)
	 */
	public AppActivity getActivity() {
		return (AppActivity) context;
	}

	@Override
	public void init(Context appContext, InputSink inputSink) {
		Log.v(TAG, "init");

		sink = inputSink;
		context = appContext;
		connected = false;
		receiverRegistered = false;
		
		initButtonMap();
		
		// The receiver is only created here. Registering waits for onActivityResumed, so no
		// presence check runs before the activity resumes.
		if( !isLegacyModel() ){
			inputMethodReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					checkDevices();
				}
			};
		} else {
			// On the legacy model presence is set once here. checkDevices is never reached on this
			// path, so it is not checked again.
			gametelDetected = true;
			legacyMode = true;
			sink.setInputValue(3, 1, 255);
		}
	}

	private static void initButtonMap() {
		buttonMap = new SparseIntArray(18);
		
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_Y, 0);
		
		// Buttons 1 and 2 swap places only on the legacy model, and only when some device labels
		// DPAD_CENTER with the character hasCircleKeyLabel looks for. Everywhere else, C and BACK
		// give 1, and DPAD_CENTER and Z give 2.
		if( isLegacyModel() && hasCircleKeyLabel() ){
			buttonMap.put(KeyEvent.KEYCODE_BUTTON_C, 2);
			buttonMap.put(KeyEvent.KEYCODE_BACK, 2);
			buttonMap.put(KeyEvent.KEYCODE_DPAD_CENTER, 1);
			buttonMap.put(KeyEvent.KEYCODE_BUTTON_Z, 1);
		} else {
			buttonMap.put(KeyEvent.KEYCODE_BUTTON_C, 1);
			buttonMap.put(KeyEvent.KEYCODE_BACK, 1);
			buttonMap.put(KeyEvent.KEYCODE_DPAD_CENTER, 2);
			buttonMap.put(KeyEvent.KEYCODE_BUTTON_Z, 2);
		}

		buttonMap.put(KeyEvent.KEYCODE_BUTTON_X, 3);
		buttonMap.put(KeyEvent.KEYCODE_DPAD_UP, 4);
		buttonMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 5);
		buttonMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 6);
		buttonMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 7);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_START, 8);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, 9);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_MODE, 10);
		
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_L1, 11);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_L2, 12);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_R1, 13);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_R2, 14);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 15);
		buttonMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 16);
	}

	@Override
	public void refreshDevices() {
	}
	@Override
	public boolean handlesButton(int keyCode) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( !gametelDetected && !legacyMode ) {
			return false;
		}
		// BACK is only taken while ALT is pressed
		if ( event.isAltPressed() || keyCode != KeyEvent.KEYCODE_BACK ) {
			// Unmapped keys give -1 and fall through to false, so the system still handles them.
			// For example, DPAD_UP gives 4 and is sent as setKey(4, 0x80).
			int k = buttonMap.get(keyCode, -1);
			if (k != -1) {
				sink.setKey(k, 0x80);
				// Every accepted press also sends this input value, on source 3 in legacy mode and
				// on 16 otherwise.
				sink.setInputValue( legacyMode ? 3 : 16, 0, 255 );
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown with the release value 0 but without the presence check, so a key
		// pressed before a disconnect is still released.
		if ( event.isAltPressed() || keyCode != KeyEvent.KEYCODE_BACK ) {
			int k = buttonMap.get(keyCode, -1);
			if (k != -1) {
				sink.setKey(k, 0);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onGenericMotion(MotionEvent event) {
		return false;
	}

	/**
	 * A controller counts as present if any input device name matches or the default input method
	 * matches. The message and the source-16 value go out only when this result differs from
	 * connected, so repeated broadcasts with no change stay silent.
	 */
	void checkDevices() {
		boolean installed = hasGametelDevice();
		if (isGametelImeActive())
			installed = true;
		if (installed != connected) {
			connected = installed;
			if (connected) {
				sink.showMessage("Gametel "+getActivity().getResources().getText(ResourceIndex.StringIds.text_connected).toString() );
			} else {
				sink.showMessage("Gametel "+getActivity().getResources().getText(ResourceIndex.StringIds.text_disconnected).toString() );
			}
			sink.setInputValue( 16, 0, connected ? 255 : 0);
		}
		gametelDetected = installed;
	}


	private boolean isGametelImeActive() {
		// With no default input method set, getString gives null and no Gametel one is active.
		String inputMethod = Settings.Secure.getString(context.getContentResolver(), 
            Settings.Secure.DEFAULT_INPUT_METHOD);
		// Prefix match, so any input method id that starts with this text counts.
		return inputMethod != null && inputMethod.startsWith("com.fructel.gametel");		
	}

	private boolean hasGametelDevice() {
		// The name match is a case-insensitive substring test, so a device whose name contains the
		// text in any letter case counts.
		for (int deviceId : InputDevice.getDeviceIds()) {
			InputDevice dev = InputDevice.getDevice(deviceId);
			// getDevice gives null for a device removed since the ids were listed.
			if (dev != null && dev.getName().toLowerCase().contains("gametel"))
				return true;
		}
		return false;
	}

	private static boolean hasCircleKeyLabel() {
		int[] deviceIds = InputDevice.getDeviceIds();
		// With no id array there is nothing to inspect, so the label is treated as absent.
		if (deviceIds == null)
			return false;
		for (int devId : deviceIds) {
			KeyCharacterMap map = KeyCharacterMap.load(devId);
			if( map != null &&  '\u25CB' ==  map.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER) ){
				return true;
			}
		}
		return false;
	}
	static boolean isLegacyModel(){
		// Substring test on Build.MODEL. It chooses between the receiver path and the fixed legacy
		// path in init, initButtonMap and both lifecycle handlers.
		return Build.MODEL.contains( "R800i" );
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if( !isLegacyModel() ){
			if (receiverRegistered) {
				// Unregistering can throw; the exception is ignored and the flag is cleared either
				// way, so the next resume registers again.
				try {
					getActivity().unregisterReceiver(inputMethodReceiver);
				} catch (Exception ignored) {
				}
				receiverRegistered = false;
			}
		} else {
			// On the legacy model there is no receiver to remove; pausing only keeps legacyMode
			// set.
			legacyMode = true;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if( !isLegacyModel() ){
			// The flag keeps repeated resumes from registering the same receiver twice.
			if (!receiverRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
				filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
				getActivity().registerReceiver(inputMethodReceiver, filter);
				receiverRegistered = true;
			}
			// Runs at every resume, because changes made while paused produced no call to the
			// unregistered receiver.
			checkDevices();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}
}
