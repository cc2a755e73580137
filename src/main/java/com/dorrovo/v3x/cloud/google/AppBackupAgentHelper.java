/*
 * Registers the local save file with Android's key-value backup under the GAMESAVE key. Every
 * backup and restore pass runs inside GoogleSnapshotBackup.lock, the lock that class holds while
 * it reads or writes the same file, so the framework never copies or replaces a half-written save.
 */
package com.dorrovo.v3x.cloud.google;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class AppBackupAgentHelper extends BackupAgentHelper {
	@Override
	public void onCreate() {
		addHelper("GAMESAVE", new FileBackupHelper(this, GoogleSnapshotBackup.DATA_FILENAME));
	}
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
	  synchronized (GoogleSnapshotBackup.lock) {
		super.onBackup(oldState, data, newState);
	  }
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
	  synchronized (GoogleSnapshotBackup.lock) {
		super.onRestore(data, appVersionCode, newState);
	  }
	}
}
