package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games' SnapshotContents: the bytes of an opened saved game.
 */
public class SnapshotContents
{
	private byte[] data;

	SnapshotContents(byte[] data)
	{
		this.data = data == null ? new byte[0] : data;
	}

	/**
	 * Replaces the contents.
	 */
	public boolean writeBytes(byte[] content)
	{
		data = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException
	{
		return data.clone();
	}

	public byte[] bytes()
	{
		return data;
	}
}
