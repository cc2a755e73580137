package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for AppCompat's AlertDialog: the platform AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog
{
	AlertDialog(Context context)
	{
		super(context);
	}

	/**
	 * Stand-in for its Builder.
	 */
	public static class Builder
	{
		private final AlertDialog dialog;

		public Builder(Context context)
		{
			dialog = new AlertDialog(context);
		}

		public Builder setTitle(CharSequence title)
		{
			dialog.setTitle(title);
			return this;
		}

		public Builder setMessage(CharSequence message)
		{
			dialog.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			dialog.setButton(BUTTON_POSITIVE, text, listener);
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			dialog.setCancelable(cancelable);
			return this;
		}

		public AlertDialog create()
		{
			// This gives the same dialog on every call, whereas AppCompat's Builder makes a new
			// one.
			return dialog;
		}
	}
}
