package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play Games' SnapshotMetadata, as the picker screen hands it back.
 */
public class SnapshotMetadata implements Parcelable
{
	private final String uniqueName;
	private String description;
	private long playedTime;

	public SnapshotMetadata(String uniqueName)
	{
		this.uniqueName = uniqueName;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public void apply(SnapshotMetadataChange change)
	{
		description = change.description;
		playedTime = change.playedTime;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uniqueName);
		dest.writeString(description);
		dest.writeLong(playedTime);
	}
}
