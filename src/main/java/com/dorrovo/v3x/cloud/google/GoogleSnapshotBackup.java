/*
 * Keeps the game's save bytes in a private local file and mirrors them to a Google Play Games
 * snapshot. restoreState writes the given bytes to the file under lock and asks BackupManager for
 * a backup pass; when the component is active and an account is signed in, it also uploads the
 * bytes as a snapshot. saveState reads the file back. When the file cannot be opened, saveState
 * starts an asynchronous snapshot read whose result lands in cachedData and raises the game's
 * save-updated flag. dispatch and handleActivityResult drive the snapshot picker, which either
 * loads another snapshot into cachedData or picks a new snapshot name.
 */
package com.dorrovo.v3x.cloud.google;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.dorrovo.v3x.ActivityHandler;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Random;

public class GoogleSnapshotBackup extends ActivityHandler {
	private final static String TAG = "BackupDataGoogleImpl";	
	public static final String DATA_FILENAME = "GAME.SAV";
	static int version = 4;
	// Guards the local save file; also held by AppBackupAgentHelper during backup and restore
	public static final Object[] lock = new Object[0];
	/**
	 * The snapshot's name. Starts as DATA_FILENAME; choosing a new snapshot in
	 * handleActivityResult renames it. The local save always stays in DATA_FILENAME, the file the
	 * backup agent registers.
	 */
	private String saveFileName = DATA_FILENAME;
	boolean enabled2 = true;
	
	private Context context;

	BackupManager backupManager;

	/**
	 * The inherited tag, cleared here, later becomes the snapshot description. active starts true
	 * only when isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS).
	 */
	public GoogleSnapshotBackup(Context context) {
		super();
		this.context = context;
		tag = "";
		backupManager = new BackupManager(context);

		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
			active = true;
		}
	}

	/**
	 * Returns null instead of throwing, so each caller's null check also serves as the signed-in
	 * test, and a failing getActivity cast is swallowed here.
	 */
	private GoogleSignInAccount getAccount() {
		try {
			return GoogleSignIn.getLastSignedInAccount(getActivity());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Signs in to the device's Google account, which the snapshot calls then use.
	 */
	@Override
	public void connect() {
		GoogleSignIn.silentSignIn(getActivity());
	}

	private FragmentActivity getActivity() {
		// The constructor's context must be an instance of FragmentActivity, or this cast throws
		// ClassCastException.
		return ((FragmentActivity) this.context);
	}

	@Override
	public void restoreState(byte[] data) throws IOException {

        // An empty array is rejected before the file is opened, so a zero-length call never wipes
        // an existing save; a null array throws NullPointerException here.
        if(data.length > 0) {
      	  synchronized (lock) {
	        // Save data to local file
	        FileOutputStream savedFile = context.openFileOutput(DATA_FILENAME, Context.MODE_PRIVATE);
	        if(savedFile != null) {
	          Logger.v(TAG, "Write local save " + DATA_FILENAME);
	          try {
	            savedFile.write(data);
	          } finally {
	            savedFile.close();
	          }
	          // This schedules a key-value backup, which AppBackupAgentHelper then runs under the
	          // same lock.
	          backupManager.dataChanged();
	        } else {
	          Logger.e(TAG, "Can't write to " + DATA_FILENAME);
	        }
      	  
	        // Both Play Services (active) and a signed-in account are required. active is cleared
	        // when an activity stops, so saves made in that state stay local.
	        if(this.active && getAccount() != null) {
  	          try {
		          // writeSnapshot uploads cachedData, not an argument, so the bytes must be stored
		          // here before the call.
		          cachedData = data;
		          // The played time becomes timeStamp times 1000L; the long literal makes the
		          // product long, so an int value of 3,000,000 gives 3,000,000,000 instead of
		          // wrapping.
		          writeSnapshot(this.saveFileName, tag, this.timeStamp * 1000L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
		            @Override
		            public void onSuccess(byte[] uploadedData) {
		              Logger.v(TAG, "writeSnapShot: complete");
		            }
		          });
  	          } catch (Throwable t) {
  	        	  t.printStackTrace();
  	          }
	        }
      	  } 
        } else {
          Logger.e(TAG, "No content specified. Save failed");
        }
	}

	/**
	 * Holds the latest bytes from restoreState, a cloud read or the picker. saveState returns it
	 * when the local file is missing, and writeSnapshot uploads it.
	 */
	private byte[] cachedData;
	/**
	 * Runs from the success listener of a read started by saveState; the updated flag signals that
	 * fresh bytes are waiting in cachedData.
	 */
	private void onCloudDataReceived(byte[] data) {
      Logger.i(TAG, "onReceivedFromCloud");
      AppActivity.GameState.saveStatus.updated = true;
        this.cachedData = data;
	}

	/**
	 * Returns the local file's bytes when it opens. Otherwise it starts a cloud read and returns
	 * cachedData as it stands at that moment, which is null if nothing has arrived yet.
	 */
	@Override
	public byte[] saveState() {
      synchronized (lock) {
	        // Load data stored on local file
	        FileInputStream savedFile;
	        try {
	          savedFile = context.openFileInput(DATA_FILENAME);
	          if(savedFile != null) { // found a file
	            int size = (int)savedFile.getChannel().size();
	            Logger.i(TAG, "Found local save " + size + " bytes " + DATA_FILENAME);
	            byte[] buffer = new byte[size];
	            try {
	              savedFile.read(buffer);
	            } finally {
	              savedFile.close();
	            }
	            return buffer;
	          } else { // No local file found -> check Google snapshot
		          if(getAccount() != null) {
	  	          	try {
		            readSnapshot(this.saveFileName).addOnSuccessListener(new OnSuccessListener<byte[]>() {
		              @Override
		              public void onSuccess(byte[] cloudData) {
		                Logger.v(TAG, "loadFromSnapshot: complete");
		                onCloudDataReceived(cloudData);
		              }
		            });
	  	          	} catch (Throwable t) {
	  	          		t.printStackTrace();
	  	          	}
		          }
		          return null;
	          }
	        } catch (IOException e) { // No local file found -> check Google snapshot
		          // openFileInput throws FileNotFoundException, an IOException, when the file does
		          // not exist, so a missing save ends up here and not in the null branch above.
		          Logger.i(TAG, "No local save. Trying snapshot...");
		          if(getAccount() != null) {
	  	          	try {
			            readSnapshot(this.saveFileName).addOnSuccessListener(new OnSuccessListener<byte[]>() {
			              @Override
			              public void onSuccess(byte[] cloudData) {
			                Logger.v(TAG, "loadFromSnapshot: complete");
			                onCloudDataReceived(cloudData);
			              }
			            });	  	          		
	  	          	} catch (Throwable t) {
	  	          		t.printStackTrace();
	  	          	}
		          }
		          
		          // This value is returned before the read finishes. A later call made after the
		          // updated flag is set, with the file still missing, returns the downloaded
		          // bytes.
		          return cachedData;		        
	        } catch (Throwable t) {
	          t.printStackTrace();
	          return cachedData;
	        }		
      }
        
    }

	/**
	 * The four arguments pass straight through as the picker's title, add-button flag, delete flag
	 * and maximum snapshot count. Returns 0 without an account; otherwise returns 1 once the
	 * request is queued, before the screen shows or fails. The picker result comes back through
	 * request code 9009.
	 */
	@Override
	public int dispatch(String action, boolean writeable, boolean allowCreate, int timeSpan) {

		Logger.e(TAG, "showUI " + action);
		if (getAccount() == null) {
			Logger.e(TAG, "Not logged");
			return 0;
		}

		Task<Intent> task = null;

		task = Games.getSnapshotsClient(getActivity(), getAccount()).getSelectSnapshotIntent(
				action, writeable, allowCreate, timeSpan);

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				Logger.e(TAG, "getSelectSnapshotIntent: " + exception.toString());
			}
		});

		task.addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				Logger.v(TAG, "getSelectSnapshotIntent: complete");
				getActivity().startActivityForResult(intent, 9009);
			}
		});

		return 1;
	}

	/**
	 * Opens the snapshot named by saveFileName, creating it when absent, and lets the most
	 * recently modified copy win any conflict. It writes the captured bytes and commits them with
	 * the description and played time. The task completes with those bytes once the commit is
	 * queued, not once the commit finishes.
	 */
	private Task<byte[]> writeSnapshot(String fileName, String descr, long playedTime) {

		final SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(descr)
				.setPlayedTimeMillis(playedTime).build();

		// cachedData is taken now, so a snapshot read that completes before the open cannot
		// replace what gets uploaded.
		final byte[] data = cachedData;
		return Games.getSnapshotsClient(getActivity(), getAccount())
				.open(this.saveFileName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						Logger.e(TAG, "Error while opening Snapshot." + exception.toString());
					}
				}).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
					@Override
					public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
							throws Exception {
						// With an automatic resolution policy the open yields data instead of a
						// conflict. If the open failed, getResult throws, which fails the returned
						// task so success listeners never run.
						Snapshot snapshot = task.getResult().getData();

						// Set the data payload for the snapshot
						snapshot.getSnapshotContents().writeBytes(data);

						// Create the change operation

						Games.getSnapshotsClient(getActivity(), getAccount())
								.commitAndClose(snapshot, metadataChange)
								.addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
									@Override
									public void onSuccess(SnapshotMetadata metadata) {
									}
								});

						return data;
					}

				}).addOnCompleteListener(new OnCompleteListener<byte[]>() {
					@Override
					public void onComplete(Task<byte[]> task) {
					}
				});
	}

	/**
	 * Opens the named snapshot, creating it when absent, and completes with its full contents. A
	 * read error is logged and yields null, while a failed open fails the task.
	 */
	private Task<byte[]> readSnapshot(String fileName) {
		return Games.getSnapshotsClient(getActivity(), getAccount()).open(fileName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				Logger.e(TAG, "Error while opening Snapshot." + exception.toString());
			}
		}).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
			@Override
			public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
					throws Exception {
				byte[] output = null;

				// Read the byte content of the saved game.
				Snapshot snapshot = task.getResult().getData();
				try {
					output = snapshot.getSnapshotContents().readFully();
				} catch (IOException e) {
					Logger.e(TAG, "Error while reading Snapshot." + e.toString());
				}

				return output;

			}
		}).addOnCompleteListener(new OnCompleteListener<byte[]>() {
			@Override
			public void onComplete(Task<byte[]> task) {

			}
		});
	}


	/**
	 * Only results from dispatch's picker (code 9009) with data are handled. Picking an existing
	 * snapshot replaces cachedData asynchronously, without touching the local file or
	 * saveFileName; choosing New only renames the target of the next upload.
	 */
	@Override
    public void handleActivityResult(int requestCode, int actionCode, Intent intentData) {
        if (requestCode == 9009
                && intentData != null) {
            if (intentData.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                // Load a snapshot.
            	SnapshotMetadata snapshotMetadata = (SnapshotMetadata) intentData
                        .getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
            	
            	readSnapshot(snapshotMetadata.getUniqueName()).addOnSuccessListener(new OnSuccessListener<byte[]>() {
					@Override
					public void onSuccess(byte[] snapshotData) {
						cachedData = snapshotData;
					}
            	});

            } else if (intentData.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                // Create a new snapshot named with a unique string
                String unique = new BigInteger(281, new Random()).toString(13);
                // 281 random bits written in base 13 take at most 76 digits (281 × log 2 / log 13
                // ≈ 75.9), so the name is at most 85 characters.
                this.saveFileName = "SAVE-" + unique + ".SAV";
            }
        }
	}

	/**
	 * Set by the constructor only when Play Services is available, but onActivityStarted sets it
	 * regardless; restoreState uploads only while it is true.
	 */
	boolean active;

	@Override
	public void onActivityStarted(Activity activity) {
      active = true;
	}

	/**
	 * Each pause requests another backup, so the file is backed up even when restoreState's
	 * request came earlier.
	 */
	@Override
	public void onActivityPaused(Activity activity) {
      backupManager.dataChanged();		
	}

	@Override
	public void onActivityStopped(Activity activity) {
      active = false;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

}
