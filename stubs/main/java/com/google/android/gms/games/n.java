package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' SnapshotsClient. The saved games live in memory, per account and name,
 * and are answered from what was committed.
 */
public class n
{
	public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.stub.SELECT_SNAPSHOT";

	/**
	 * Stand-in for DataOrConflict: the stand-in never has conflicts.
	 */
	public static class a_2<T>
	{
		private final T data;

		a_2(T data)
		{
			this.data = data;
		}

		public T b()
		{
			return data;
		}
	}

	private static final Map<String, byte[]> saved = new HashMap<String, byte[]>();

	private final GoogleSignInAccount account;

	n(GoogleSignInAccount account)
	{
		this.account = account;
	}

	private String key(String name)
	{
		return account.getId() + "/" + name;
	}

	/**
	 * Opens the named snapshot; a missing one is created empty when allowed, else the task fails.
	 */
	public Task<a_2<Snapshot>> a(String name, boolean createIfNotFound, int conflictPolicy)
	{
		byte[] data = saved.get(key(name));
		if (data == null && !createIfNotFound)
			return new Task<a_2<Snapshot>>(null, new IllegalStateException("No snapshot " + name));
		return new Task<a_2<Snapshot>>(new a_2<Snapshot>(new Snapshot(new SnapshotMetadata(name), data)), null);
	}

	/**
	 * Commits the snapshot's contents.
	 */
	public Task<SnapshotMetadata> a(Snapshot snapshot, b_2 change)
	{
		SnapshotMetadata metadata = snapshot.getMetadata();
		metadata.apply(change);
		saved.put(key(metadata.g()), snapshot.c().bytes());
		return new Task<SnapshotMetadata>(metadata, null);
	}

	/**
	 * The picker screen's intent, listing this account's saved games by name.
	 */
	public Task<Intent> a(String title, boolean allowAdd, boolean allowDelete, int maxSnapshots)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (String key : saved.keySet())
		{
			if (key.startsWith(key("")))
				names.add(key.substring(key("").length()));
		}
		Intent intent = new Intent(ACTION_SELECT_SNAPSHOT)
				.putExtra("title", title)
				.putExtra("allowAdd", allowAdd)
				.putExtra("allowDelete", allowDelete)
				.putExtra("maxSnapshots", maxSnapshots)
				.putStringArrayListExtra("snapshots", names);
		return new Task<Intent>(intent, null);
	}
}
