/*
 * Takes keys, axes, values and messages from controllers, and maps controller indices to slots.
 */
package com.dorrovo.v3x.input;

public interface InputSink
{
	public void setInputValue(int sourceId, int command, int value);
	public void setKey(int buttonId, int value);
	public void setAxis(int axisId, int x, int y);
	public void showMessage(String message);
	public int getSlot(int controllerId);
}
