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
	public abstract static class Style
	{
		abstract Notification.Style platform();
	}

	public static class InboxStyle extends Style
	{
		private final Notification.InboxStyle style = new Notification.InboxStyle();

		/** Adds a line. */
		public InboxStyle b(CharSequence line)
		{
			style.addLine(line);
			return this;
		}

		/** The title of the expanded view. */
		public InboxStyle a(CharSequence title)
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

		/** The summary text. */
		public BigPictureStyle b(CharSequence text)
		{
			style.setSummaryText(text);
			return this;
		}

		/** The title of the expanded view. */
		public BigPictureStyle a(CharSequence title)
		{
			style.setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle a(Bitmap picture)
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

		/** Content intent. */
		public Builder a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
		/** Small icon. */
		public Builder a(int icon) { builder.setSmallIcon(icon); return this; }
		/** Time shown. */
		public Builder a(long when) { builder.setWhen(when); return this; }
		/** Category, such as "event". */
		public Builder a(String category) { builder.setCategory(category); return this; }
		/** Title. */
		public Builder a(CharSequence title) { builder.setContentTitle(title); return this; }
		public Builder a(Uri sound) { builder.setSound(sound); return this; }
		public Builder a(Style style) { builder.setStyle(style.platform()); return this; }
		/** Large icon. */
		public Builder a(Bitmap icon) { builder.setLargeIcon(icon); return this; }
		/** Number, as the badge shows it. */
		public Builder b(int number) { builder.setNumber(number); return this; }
		/** Group. */
		public Builder b(String group) { builder.setGroup(group); return this; }
		/** Text. */
		public Builder b(CharSequence text) { builder.setContentText(text); return this; }
		/** Defaults, such as vibration and lights. */
		public Builder c(int defaults) { builder.setDefaults(defaults); return this; }
		/** Ticker. */
		public Builder d(CharSequence ticker) { builder.setTicker(ticker); return this; }
		/** Cancelled when touched. */
		public Builder d(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
		/** Accent colour. */
		public Builder e(int color) { builder.setColor(color); return this; }
		/** The group's summary. */
		public Builder f(boolean summary) { builder.setGroupSummary(summary); return this; }
		/** Which of the group alerts: 1, the summary. */
		public Builder f(int behavior) { builder.setGroupAlertBehavior(behavior); return this; }

		public Notification b() { return builder.build(); }

		public Notification c() { return builder.build(); }
	}
}
