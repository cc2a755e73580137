/*
 * Base type for input handlers. Each one receives activity lifecycle callbacks through
 * Application.ActivityLifecycleCallbacks, plus calls for setup, device rescans and key and motion
 * events. The boolean event handlers return true when they take the event.
 */
package com.dorrovo.v3x.input;

import android.app.Application;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class InputController implements Application.ActivityLifecycleCallbacks
{
    /**
     * Rescans the attached devices; an implementation may do nothing here.
     */
    public abstract void refreshDevices();

    /***************************************************************
     * Initialize controller.
     */
    public abstract void init(Context context, InputSink inputSink);

    /***************************************************************
     * Check for specified button controlled by the input controller
     */
    public abstract boolean handlesButton(int keyCode);

    /***************************************************************
     * Handle callbacks.
     */
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    /***************************************************************
     * Handle callbacks.
     */
    public abstract boolean onGenericMotion(MotionEvent event);

    /***************************************************************
     * Handle callbacks.
     */
    public abstract boolean onKeyUp(int keyCode, KeyEvent event);
}
