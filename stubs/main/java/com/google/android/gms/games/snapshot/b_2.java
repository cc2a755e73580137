package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' SnapshotMetadataChange.
 */
public class b_2
{
	final String description;
	final long playedTime;

	b_2(String description, long playedTime)
	{
		this.description = description;
		this.playedTime = playedTime;
	}

	public static class a_2
	{
		private String description;
		private long playedTime;

		public a_2 a(String description)
		{
			this.description = description;
			return this;
		}

		public a_2 a(long playedTime)
		{
			this.playedTime = playedTime;
			return this;
		}

		public b_2 a()
		{
			return new b_2(description, playedTime);
		}
	}
}
