package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for AppCompat's AlertDialog: the platform AlertDialog.
 */
public class b_2 extends AlertDialog
{
	b_2(Context context)
	{
		super(context);
	}

	/**
	 * Stand-in for its Builder.
	 */
	public static class a_2
	{
		private final b_2 dialog;

		public a_2(Context context)
		{
			dialog = new b_2(context);
		}

		public a_2 a(CharSequence title)
		{
			dialog.setTitle(title);
			return this;
		}

		public a_2 b(CharSequence message)
		{
			dialog.setMessage(message);
			return this;
		}

		public a_2 a(CharSequence text, DialogInterface.OnClickListener listener)
		{
			dialog.setButton(BUTTON_POSITIVE, text, listener);
			return this;
		}

		public a_2 a(boolean cancelable)
		{
			dialog.setCancelable(cancelable);
			return this;
		}

		public b_2 b()
		{
			return dialog;
		}
	}
}
