package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for AndroidX's NotificationCompat: the builder and styles fill a platform Notification.
 */
public class NotificationCompat
{
	public static final int GROUP_ALERT_SUMMARY = 1;

	public abstract static class Style
	{
		abstract Notification.Style platform();
	}

	public static class InboxStyle extends Style
	{
		private final Notification.InboxStyle style = new Notification.InboxStyle();

		public InboxStyle addLine(CharSequence line)
		{
			style.addLine(line);
			return this;
		}

		public InboxStyle setBigContentTitle(CharSequence title)
		{
			style.setBigContentTitle(title);
			return this;
		}

		@Override
		Notification.Style platform()
		{
			return style;
		}
	}

	public static class BigPictureStyle extends Style
	{
		private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		public BigPictureStyle setSummaryText(CharSequence text)
		{
			style.setSummaryText(text);
			return this;
		}

		public BigPictureStyle setBigContentTitle(CharSequence title)
		{
			style.setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle bigPicture(Bitmap picture)
		{
			style.bigPicture(picture);
			return this;
		}

		@Override
		Notification.Style platform()
		{
			return style;
		}
	}

	public static class Builder
	{
		private final Notification.Builder builder;

		public Builder(Context context, String channelId)
		{
			builder = new Notification.Builder(context, channelId);
		}

		public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
		public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
		public Builder setWhen(long when) { builder.setWhen(when); return this; }
		/** Category, such as "event". */
		public Builder setCategory(String category) { builder.setCategory(category); return this; }
		public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
		public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
		public Builder setStyle(Style style) { builder.setStyle(style.platform()); return this; }
		public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
		/** Number, as the badge shows it. */
		public Builder setNumber(int number) { builder.setNumber(number); return this; }
		public Builder setGroup(String group) { builder.setGroup(group); return this; }
		public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
		/** Defaults, such as vibration and lights. */
		public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }
		public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }
		public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
		/** Accent colour. */
		public Builder setColor(int color) { builder.setColor(color); return this; }
		public Builder setGroupSummary(boolean summary) { builder.setGroupSummary(summary); return this; }
		/** Which of the group alerts, such as GROUP_ALERT_SUMMARY. */
		public Builder setGroupAlertBehavior(int behavior) { builder.setGroupAlertBehavior(behavior); return this; }

		public Notification build() { return builder.build(); }
	}
}
