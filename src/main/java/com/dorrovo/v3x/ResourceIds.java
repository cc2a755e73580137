package com.dorrovo.v3x;

/**
 * Resource ids under the names the engine code uses.
 */
public final class ResourceIds
{
	/**
	 * Lower-case class names match R's own nested classes, so ResourceIds.string.app_name reads
	 * like R.string.app_name.
	 */
	public static final class string
	{
		public static final int app_name = R.string.app_name;
		public static final int text_notifications = R.string.text_notifications;
	}

	/**
	 * Same ids as ResourceIndex.StringIds, under this package.
	 */
	public static final class StringIds
	{
		public static final int text_connected = R.string.text_connected;
		public static final int text_disconnected = R.string.text_disconnected;
	}

	public static final class color
	{
		public static final int ic_color = R.color.ic_color;
	}

	public static final class style
	{
		public static final int AppCompatAlertDialogStyle = R.style.AppCompatAlertDialogStyle;
	}
}
