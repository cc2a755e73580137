package androidx.core.content;

import android.content.Context;

/**
 * Stand-in for AndroidX's ContextCompat: hands on to the platform.
 */
public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkSelfPermission(permission);
	}

	public static int getColor(Context context, int id)
	{
		return context.getColor(id);
	}
}
