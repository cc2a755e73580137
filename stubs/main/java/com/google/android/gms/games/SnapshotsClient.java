package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' SnapshotsClient. The saved games live in memory, per account and name,
 * and are answered from what was committed.
 */
public class SnapshotsClient
{
	public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.stub.SELECT_SNAPSHOT";

	/** Conflict policy: keep the most recently modified version. */
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

	/**
	 * Stand-in for DataOrConflict: the stand-in never has conflicts.
	 */
	public static class DataOrConflict<T>
	{
		private final T data;

		DataOrConflict(T data)
		{
			this.data = data;
		}

		public T getData()
		{
			return data;
		}
	}

	private static final Map<String, byte[]> saved = new HashMap<String, byte[]>();

	private final GoogleSignInAccount account;

	SnapshotsClient(GoogleSignInAccount account)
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
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
	{
		// The conflict policy is ignored, as there is only ever one version.
		byte[] data = saved.get(key(name));
		if (data == null && !createIfNotFound)
			return new Task<DataOrConflict<Snapshot>>(null, new IllegalStateException("No snapshot " + name));
		return new Task<DataOrConflict<Snapshot>>(new DataOrConflict<Snapshot>(new Snapshot(new SnapshotMetadata(name), data)), null);
	}

	/**
	 * Commits the snapshot's contents.
	 */
	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
	{
		// The snapshot stays usable after this here; in Play Games its contents are closed on
		// commit.
		SnapshotMetadata metadata = snapshot.getMetadata();
		metadata.apply(change);
		saved.put(key(metadata.getUniqueName()), snapshot.getSnapshotContents().bytes());
		return new Task<SnapshotMetadata>(metadata, null);
	}

	/**
	 * The picker screen's intent, listing this account's saved games by name.
	 */
	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAdd, boolean allowDelete, int maxSnapshots)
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
