/*
 * Reads game controller key and motion events, maps them to per-player button and axis ids, and
 * pushes them into an InputSink. isSupported, called from init, fills the static keyMap that
 * onKeyDown and onKeyUp look up, so init must run before any key event arrives. refreshDevices
 * builds an ordered list of controller device ids in connectedDevices. getPlayerIndex turns a
 * device's place in that list into a slot through the sink. Each button or axis id sent is that
 * slot shifted left by 6, combined with a button or axis number. onGenericMotion handles hat
 * d-pads and joystick axes, and onActivityPaused releases slot 0's inputs.
 */
package com.dorrovo.v3x.input;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HoneyCombInputController extends InputController {

	/**
	 * Used by isSupported only below API 18. A device counts only if its whole name equals an
	 * entry.
	 */
	private static final List<String> gamepadNames = Arrays
			.asList(new String[] { "NVIDIA Corporation NVIDIA Controller",
					"Broadcom Bluetooth HID", "WikiPad Controller",
					"Sony PLAYSTATION(R)3 Controller.", "EI-GP20",
					"Amazon Fire TV Remote", "Gamepad" });

	@SuppressWarnings("unused")
	private static final List<String> ignoredNames = Arrays.asList(new String[] {
			"HDMI CEC User or Deck Control source", "Virtual" });


	InputSink sink;
	private static SparseIntArray keyMap;
	private Context context;
	private String deviceName;

	/**
	 * Drives the connect and disconnect messages in refreshDevices: 0 before any report, 1 after
	 * devices were reported, -1 after a drop.
	 */
	private int connectionState = 0;
	/**
	 * Device ids in slot order, as last built by refreshDevices. A device's index here is what
	 * getPlayerIndex passes to the sink.
	 */
	private ArrayList<Integer> connectedDevices = new ArrayList<Integer>();

	// Maps raw key codes reported by the PS3 controller to button indices
	private static void initPs3Map() {
		// Covers button indices 0 to 14 only; the default map also assigns 15 to 17.
		keyMap = new SparseIntArray(18);
		keyMap.put(292, 4);
		keyMap.put(294, 5);
		keyMap.put(295, 6);
		keyMap.put(293, 7);
		keyMap.put(301, 0);
		keyMap.put(302, 3);
		keyMap.put(300, 1);
		keyMap.put(303, 2);
		keyMap.put(298, 11);
		keyMap.put(299, 13);
		keyMap.put(296, 12);
		keyMap.put(297, 14);
		keyMap.put(288, 9);
		keyMap.put(290, 8);
		keyMap.put(720, 10);
	}

	private static void initDefaultMap() {
		keyMap = new SparseIntArray(18);
		keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 4);
		keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 5);
		keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 6);
		keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 7);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_Y, 0);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_B, 1);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_A, 2);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_X, 3);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_L1, 11);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_L2, 12);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_R1, 13);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_R2, 14);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 15);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 16);

		keyMap.put(KeyEvent.KEYCODE_BUTTON_START, 8);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, 9);
		// MENU shares index 9 with SELECT, so either key drives the same button.
		keyMap.put(KeyEvent.KEYCODE_MENU, 9);
		keyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, 10);
		// Index 17 appears only in this map; the 18-step release loop in onActivityPaused still
		// reaches it.
		keyMap.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 17);
	}

	/***************************************************************
	 * Check if game controller input is supported and set up the key map
	 */
	public static boolean isSupported() {
		int[] deviceIds = InputDevice.getDeviceIds();
		// List all devices
		for (int deviceId : deviceIds) {
			InputDevice dev = InputDevice.getDevice(deviceId);
			if (dev != null)
				Logger.v("HoneyCombInputController", ".. " + dev.getName());

		}
		// Starting from 4.3, every Android device capable of game input will
		// said to be supported
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			initDefaultMap();
			return true;
		} else {
			// Check that a game controller is connected
			for (int deviceId : deviceIds) {
				InputDevice dev = InputDevice.getDevice(deviceId);
				if (dev != null) {
					Logger.v("HoneyCombInputController", ".. " + dev.getName());
					// The first device, in id order, whose name is in the list decides the map. A
					// name containing the text below selects the raw-code map instead of the
					// default one.
					if (gamepadNames.contains(dev.getName())) {
						Logger.v("HoneyCombInputController", dev.getName()
								+ " : Valid game controller (pre-4.3)");
						if (dev.getName().contains("PLAYSTATION(R)3"))
							initPs3Map();
						else
							initDefaultMap();
						return true;
					}
				}
			}
		}
		// Below API 18 with no matching device, keyMap is left as it was and false is returned.
		return false;
	}

	/***************************************************************
	 * Get application activity (cast application context)
	 */
	public AppActivity getActivity() {
		return (AppActivity) context;
	}

	public boolean isTelevision(Context appContext) {
		// Below API 21 a device is never reported as a television; from there on, either the TV or
		// the leanback feature is enough.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;

		if (appContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEVISION)
				|| appContext.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_LEANBACK))
			return true;
		else
			return false;
	}

	private boolean isTv = false;
	private boolean supported = false;
	@Override
	public void init(Context appContext, InputSink inputSink) {
		// Besides the result, isSupported fills keyMap, which both key handlers need.
		supported = isSupported();
		sink = inputSink;
		context = appContext;
		isTv = isTelevision(appContext);
		Logger.v("HoneyCombInputController", "init : isTV: " + (isTv ? "true" : "false"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// GAMEPAD BUTTONS
		if ((((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
				|| ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD))) {
			// Only events whose source carries every gamepad bit or every d-pad bit reach here.
			// For example, a device whose list index the sink maps to slot 1, pressing BUTTON_X
			// (3), gives id (1<<6)|3 = 67.
			int pid = getPlayerIndex(event.getDeviceId());
			int k = keyMap.get(keyCode, -1);
			if (k != -1) {
				Logger.v("HoneyCombInputController", "Button " + k + " Controller " + pid);
				sink.setKey((pid <<6) | k, 0x80);
				return true;
			}
			else
				Logger.v("HoneyCombInputController", "Don't understand "
						+ keyCode);
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// GAMEPAD BUTTONS
		if ((((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
				|| ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD))) {
			// Same routing as onKeyDown, so a release reaches the same id as its press, with value
			// 0.
			int pid = getPlayerIndex(event.getDeviceId());
			int k = keyMap.get(keyCode, -1);
			if (k != -1) {
				Logger.v("HoneyCombInputController", "Button " + k + " Controller " + pid);
				sink.setKey((pid <<6) | k, 0);
				return true;
			}
		}
		return false;
	}

	private static float readAxis(MotionEvent event, InputDevice device, int id,
			int historyPos) {
		// Gives 0 for a null device, for an axis with no range on this event's source, or for a
		// value whose magnitude is not above the range's flat radius. A historyPos below 0 reads
		// the current sample.
		if (device == null)
			return 0;

		InputDevice.MotionRange range = device.getMotionRange(id,
				event.getSource());
		if (range != null) {
			final float flat = range.getFlat();
			final float value = historyPos < 0 ? event.getAxisValue(id) : event
					.getHistoricalAxisValue(id, historyPos);

			// Ignore deadzone
			if (Math.abs(value) > flat) {
				return value;
			}
		}
		return 0;
	}

	private void processAxes(int pid, MotionEvent event, int historyPos) {
		InputDevice inputDevice = event.getDevice();
		float leftStickX = readAxis(event, inputDevice, MotionEvent.AXIS_X,
				historyPos);
		float leftStickY = readAxis(event, inputDevice, MotionEvent.AXIS_Y,
				historyPos);

		float rightTriggerX;
		float rightTriggerY;
		float rightStickX;
		float rightStickY;

		// Ranges looked up by axis alone, for any source, only to choose which axes serve as
		// triggers.
		final InputDevice.MotionRange rangeLeftTrigger = inputDevice
				.getMotionRange(MotionEvent.AXIS_LTRIGGER);
		final InputDevice.MotionRange rangeRightTrigger = inputDevice
				.getMotionRange(MotionEvent.AXIS_RTRIGGER);

		// Triggers come from LTRIGGER/RTRIGGER, else BRAKE/GAS, else Z/RZ
		if (rangeLeftTrigger != null && rangeRightTrigger != null) {
			rightTriggerX = readAxis(event, inputDevice, MotionEvent.AXIS_LTRIGGER,
					historyPos);
			rightTriggerY = readAxis(event, inputDevice, MotionEvent.AXIS_RTRIGGER,
					historyPos);

			// The right stick here is read straight from the event, with no deadzone, unlike the
			// triggers.
			rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
			rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
		} else {
			final InputDevice.MotionRange rangeBrake = inputDevice
					.getMotionRange(MotionEvent.AXIS_BRAKE);
			final InputDevice.MotionRange rangeGas = inputDevice
					.getMotionRange(MotionEvent.AXIS_GAS);
			if (rangeBrake != null && rangeGas != null) {
				rightTriggerX = readAxis(event, inputDevice,
						MotionEvent.AXIS_BRAKE, historyPos);
				rightTriggerY = readAxis(event, inputDevice,
						MotionEvent.AXIS_GAS, historyPos);
				
				rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
				rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
				
			} else {
				// Z and RZ act as triggers here, rescaled from -1..1 to 0..1; for example 0.5
				// becomes 0.75. The 0 that readAxis gives for a missing range or a value in the
				// deadzone stays 0, so such a trigger reads as released.
				rightTriggerX = readAxis(event, inputDevice, MotionEvent.AXIS_Z,
						historyPos);
				rightTriggerX = rightTriggerX == 0 ? 0 : (rightTriggerX + 1) / 2.0f;
				rightTriggerY = readAxis(event, inputDevice, MotionEvent.AXIS_RZ,
						historyPos);
				rightTriggerY = rightTriggerY == 0 ? 0 : (rightTriggerY + 1) / 2.0f;

				// In this branch Z and RZ are used as triggers, so the right stick comes from RX
				// and RY.
				rightStickX = event.getAxisValue(MotionEvent.AXIS_RX);
				rightStickY = event.getAxisValue(MotionEvent.AXIS_RY);
			}
		}
		// Within a slot, axis id 0 is the left stick, 1 the right stick and 2 the trigger pair.
		sink.setAxis(pid <<6, scaleAxis(leftStickX), scaleAxis(leftStickY));
		
		sink.setAxis(pid<<6 | 1, scaleAxis(rightStickX),
				scaleAxis(rightStickY));

		sink.setAxis((pid<<6) | 2, scaleAxis(rightTriggerX),
				scaleAxis(rightTriggerY));

		// Any nonzero trigger also presses button 12 or 14, the indices the default map gives L2
		// and R2.
		sink.setKey((pid<<6) | 12, Math.abs(rightTriggerX) > 0 ? 0x80 : 0);
		sink.setKey((pid<<6) | 14, Math.abs(rightTriggerY) > 0 ? 0x80 : 0);
	}

	private int getPlayerIndex(int deviceId) {
		// indexOf gives -1 for a device not in connectedDevices, and that -1 still goes to
		// sink.getSlot. Any negative result falls back to slot 0.
		int idp = connectedDevices.indexOf(deviceId);
		idp = sink.getSlot(idp);
		if (idp < 0)
			return 0;
		else
			return idp;
	}

	private boolean isNotDpad(MotionEvent event) {
		// True when the source lacks any of the DPAD bits.
		if ((event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD)
			return true;
		return false;
	}

	/**
	 * Remembers that the hat was off center on an earlier event, so the event that returns it to
	 * center still writes the releases.
	 */
	private boolean axisActive = false;
	@Override
	public boolean onGenericMotion(MotionEvent event) {
		final float AXIS_TRESHOLD = 0.5f;

		// DPAD
		if (isNotDpad(event))
		{
			int pid = getPlayerIndex(event.getDeviceId());
			// DPAD
			float dpadX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			float dpadY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// Example: dpadX 1.0 presses key 7 and releases 6. A later event at 0,0 with
			// axisActive set releases all four, then clears the flag.
			if(dpadX != 0 || dpadY != 0 || axisActive)
			{
				axisActive = true;
				sink.setKey((pid<<6) | 7, dpadX > AXIS_TRESHOLD ? 0x80
						: (0));
				sink.setKey((pid<<6) | 6, dpadX < -AXIS_TRESHOLD ? 0x80
						: (0));
	
				sink.setKey((pid<<6) | 5, dpadY > AXIS_TRESHOLD ? 0x80
						: (0));
				sink.setKey((pid<<6) | 4, dpadY < -AXIS_TRESHOLD ? 0x80
						: (0));
			}
			if(dpadX == 0 && dpadY == 0)
				axisActive = false;
		}

		// Check that the event came from a _joystick_
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			// Process all historical movement samples in the batch

			int pid = getPlayerIndex(event.getDeviceId());
			// Older samples go first, from index 0 up, then the current one, so the sink sees
			// values in time order.
			final int historySize = event.getHistorySize();
			for (int i = 0; i < historySize; i++) {
				processAxes(pid, event, i);
			}
			// Process current movement sample in the batch (position -1)
			processAxes(pid, event, -1);
			return true;
		} else {
			// Any event that is not a joystick move ends here and returns false, including one
			// whose hat values were written above.
			InputDevice dev = InputDevice.getDevice(event.getDeviceId());
			Logger.v("HoneyCombInputController", "Unsupported device "
					+ (dev != null ? dev.getName() : "null"));
		}
		return false;
	}

	@Override
	public void refreshDevices() {
		// A fresh list is built each call in three passes: gamepad-and-joystick devices, then
		// non-alphabetic d-pads, then mouse touchpads. That order fixes slot order, and a device
		// in several groups keeps its first place.
		ArrayList<Integer> devices = new ArrayList<Integer>();

		try {
			int[] deviceIds = InputDevice.getDeviceIds();
			for (int deviceId : deviceIds) {
				InputDevice dev = InputDevice.getDevice(deviceId);
				// gamepads
				if ((dev != null)
						&& ((dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
						&&
						((dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
					if (!devices.contains(deviceId)) {
						devices.add(deviceId);
						// Ends as the name of the last device added; the connect and disconnect
						// messages use it.
						deviceName = dev.getName();
					}
				}
			}
			for (int deviceId : deviceIds) {
				InputDevice dev = InputDevice.getDevice(deviceId);
				// d-pads
				if ((dev != null)
						&& ((dev.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)
			            && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)) {
					if (!devices.contains(deviceId)) {
						devices.add(deviceId);
						deviceName = dev.getName();
					}
				}
			}
			for (int deviceId : deviceIds) {
				InputDevice dev = InputDevice.getDevice(deviceId);
				// mouse touchpads
				if ((dev != null)
						&& (((dev.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
						 && ((dev.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD))) {
					if (!devices.contains(deviceId)) {
						devices.add(deviceId);
						deviceName = dev.getName();
					}
				}
			}
			// Only a change in count is noticed, so swapping one device for another leaves the
			// count and this log unchanged.
			if (devices.size() != connectedDevices.size()) {
				Logger.v("HoneyCombInputController", "Device list has changed");
				for (int i = 0; i < devices.size(); i++) {
						Logger.v("HoneyCombInputController", "# INPUT " + i + " = "
							+ InputDevice.getDevice(devices.get(i)).getName());
				}
			}

			// Each old index whose id vanished gets command i<<6 with value 0. For example, old
			// [5, 9] and new [5] clear index 1, command 64.
			if (devices.size() < connectedDevices.size()) {
				if (connectionState == 1) {
					Logger.v("HoneyCombInputController", "ACTION_DISCONNECTED");
					connectionState = -1;
					sink.showMessage(deviceName
							+ " "
							+ getActivity().getResources()
									.getText(ResourceIds.StringIds.text_disconnected).toString());
				}

				for (int i = 0; i < connectedDevices.size(); i++) {
					// Find out disconnected devices
					Integer devId = connectedDevices.get(i);
					if (!devices.contains(devId)) {
						sink.setInputValue(15, i << 6, 0);
					}
				}
			}
			else if (devices.size() > 0) {
				// The connect message shows only after a drop (state -1), so the first detection,
				// from state 0, shows none.
				if (devices.size() > connectedDevices.size()) {
					if (connectionState == -1) {
						Logger.v("HoneyCombInputController", "ACTION_CONNECTED");
						sink.showMessage(deviceName
								+ " "
								+ getActivity().getResources()
										.getText(ResourceIds.StringIds.text_connected).toString());
					}
				}
				// Every current device is announced with 0xFF on each call that reaches here, even
				// when the list is unchanged. Bit 24 of the command marks a non-alphabetic d-pad;
				// for example, a d-pad at index 2 gives (1<<24)|128.
				for (int i = 0; i < devices.size(); i++) {
					InputDevice dev = InputDevice.getDevice(devices.get(i));
					boolean isDpad = true;
					if (((dev.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)
				            && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)) {
						isDpad = true;
					} else
						isDpad = false;
					sink.setInputValue(15, (isDpad?1<<24:0) | (i << 6), 0xFF);
				}
				connectionState = 1;
			}
			// Replaced even when empty, so the next call compares against this scan.
			connectedDevices = devices;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Ids 0 to 2 and 0 to 17 are slot 0's ids, since (0<<6)|k is k. Axes go back to the centre
		// value and buttons to released.
		for (int i = 0; i < 3; i++) {
			sink.setAxis(i, scaleAxis(0), scaleAxis(0));
		}
		for (int i = 0; i < 18; i++)
			sink.setKey(i, 0);
	}

    private int scaleAxis(double value) {
        // Maps -1 to 0, 0 to 32767 and 1 to 65534, so a trigger value from 0 to 1 lands between
        // 32767 and 65534.
        return (int) ((value + 1.0) * 32767.0);
    }
    @Override
	public boolean handlesButton(int keyCode) {
        return false;
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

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
