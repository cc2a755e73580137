package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' SnapshotMetadataChange.
 */
public class SnapshotMetadataChange
{
	final String description;
	final long playedTime;

	SnapshotMetadataChange(String description, long playedTime)
	{
		this.description = description;
		this.playedTime = playedTime;
	}

	public static class Builder
	{
		private String description;
		private long playedTime;

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTime)
		{
			this.playedTime = playedTime;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(description, playedTime);
		}
	}
}
