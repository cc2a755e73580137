package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.R;

/**
 * Stand-in for Material's Snackbar: a bar with a text and an action button, laid over the bottom
 * of the window's content until dismissed.
 */
public class Snackbar
{
	public static final int LENGTH_INDEFINITE = -2;

	private final ViewGroup parent;
	private final LinearLayout view;
	private final Button action;

	private Snackbar(ViewGroup parent, CharSequence text)
	{
		this.parent = parent;
		view = new LinearLayout(parent.getContext());
		view.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
		TextView message = new TextView(parent.getContext());
		message.setId(R.id.snackbar_text);
		message.setTextColor(Color.WHITE);
		message.setText(text);
		view.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		action = new Button(parent.getContext());
		action.setVisibility(View.GONE);
		view.addView(action);
	}

	/**
	 * The bar goes over the content of the window the view belongs to.
	 */
	public static Snackbar make(View view, CharSequence text, int duration)
	{
		// The duration is ignored: every bar stays until dismissed, unlike Material's, which hides
		// short and long ones.
		return new Snackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content), text);
	}

	public Snackbar setAction(CharSequence text, View.OnClickListener listener)
	{
		action.setText(text);
		action.setOnClickListener(listener);
		action.setVisibility(View.VISIBLE);
		return this;
	}

	public Snackbar setActionTextColor(int color)
	{
		action.setTextColor(color);
		return this;
	}

	public View getView()
	{
		return view;
	}

	public void show()
	{
		if (view.getParent() == null)
			parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void dismiss()
	{
		parent.removeView(view);
	}
}
