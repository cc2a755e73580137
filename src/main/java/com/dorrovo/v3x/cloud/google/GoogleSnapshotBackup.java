package com.dorrovo.v3x.cloud.google;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.c_2;
import com.google.android.gms.d.e;
import com.google.android.gms.d.h;
import com.google.android.gms.games.n;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.b_2;
import com.dorrovo.v3x.ActivityHandler;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Random;

/**
 * Keeps the game save as a private local file and asks Android backup to copy it. When an account
 * is present and active is set, it also mirrors the save to a Google Play Games snapshot.
 */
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

	public GoogleSnapshotBackup(Context context) {
		super();
		this.context = context;
		tag = "";
		backupManager = new BackupManager(context);

		if (c_2.a().a(context) == 0) {
			active = true;
		}
	}

	private GoogleSignInAccount getAccount() {
		try {
			// Any failure, including the cast in getActivity, is reported as not signed in.
			return com.google.android.gms.auth.api.signin.a_2.a(getActivity());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Signs in to the device's Google account, which the snapshot calls then use.
	 */
	@Override
	public void connect() {
		com.google.android.gms.auth.api.signin.a_2.silentSignIn(getActivity());
	}

	private FragmentActivity getActivity() {
		// The constructor's context must be an instance of FragmentActivity, or this cast throws
		// ClassCastException.
		return ((FragmentActivity) this.context);
	}

	@Override
	public void restoreState(byte[] data) throws IOException {

        // An empty array is rejected before the file is opened, so an existing save is never
        // truncated to zero bytes. The data must not be null.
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
	          // Marks the file changed so a later onBackup copies it.
	          backupManager.dataChanged();
	        } else {
	          Logger.e(TAG, "Can't write to " + DATA_FILENAME);
	        }
      	  
	        if(this.active && getAccount() != null) {
  	          try {
		          // writeSnapshot uploads cachedData, not an argument, so this must be set before
		          // the call.
		          cachedData = data;
		          // The 1000L keeps the product in long; a timeStamp of 90 gives 90000.
		          writeSnapshot(this.saveFileName, tag, this.timeStamp * 1000L).a(new e<byte[]>() {
		            @Override
		            public void a(byte[] arg0) {
		              Logger.v(TAG, "writeSnapShot: complete");
		            }
		          });
  	          } catch (Throwable t) {
  	        	  // A snapshot failure is only logged. The local write and backup notice above
  	        	  // stay in effect.
  	        	  t.printStackTrace();
  	          }
	        }
      	  } 
        } else {
          Logger.e(TAG, "No content specified. Save failed");
        }
	}

	private byte[] cachedData;
	/**
	 * Runs in a task callback outside lock. The cloud bytes are only cached and flagged, not
	 * written to disk.
	 */
	private void onCloudDataReceived(byte[] data) {
      Logger.i(TAG, "onReceivedFromCloud");
      AppActivity.GameState.saveStatus.updated = true;
        this.cachedData = data;
	}

	@Override
	public byte[] saveState() {
      // Returns the local file's bytes when it opens. Otherwise it starts an asynchronous snapshot
      // read and returns what is cached now, so cloud data shows up on a later call.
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
		            readSnapshot(this.saveFileName).a(new e<byte[]>() {
		              @Override
		              public void a(byte[] arg0) {
		                Logger.v(TAG, "loadFromSnapshot: complete");
		                onCloudDataReceived(arg0);
		              }
		            });
	  	          	} catch (Throwable t) {
	  	          		t.printStackTrace();
	  	          	}
		          }
		          return null;
	          }
	        } catch (IOException e) { // No local file found -> check Google snapshot
		          Logger.i(TAG, "No local save. Trying snapshot...");
		          if(getAccount() != null) {
	  	          	try {
			            readSnapshot(this.saveFileName).a(new e<byte[]>() {
			              @Override
			              public void a(byte[] arg0) {
			                Logger.v(TAG, "loadFromSnapshot: complete");
			                onCloudDataReceived(arg0);
			              }
			            });	  	          		
	  	          	} catch (Throwable t) {
	  	          		t.printStackTrace();
	  	          	}
		          }
		          
		          // The read above has not finished yet, so this is data from an earlier callback,
		          // or null.
		          return cachedData;		        
	        } catch (Throwable t) {
	          t.printStackTrace();
	          return cachedData;
	        }		
      }
        
    }

	@Override
	public int dispatch(String action, boolean writeable, boolean allowCreate, int timeSpan) {

		Logger.e(TAG, "showUI " + action);
		if (getAccount() == null) {
			Logger.e(TAG, "Not logged");
			return 0;
		}

		h<Intent> task = null;

		// Returns 0 without an account and 1 once the request is queued. The picker opens later,
		// only if the Intent task succeeds.
		task = com.google.android.gms.games.c_2.e(getActivity(), getAccount()).a(
				action, writeable, allowCreate, timeSpan);

		task.a(new com.google.android.gms.d.d() {
			@Override
			public void a(Exception arg0) {
				Logger.e(TAG, "getSelectSnapshotIntent: " + arg0.toString());
			}
		});

		task.a(new e<Intent>() {
			@Override
			public void a(Intent arg0) {
				Logger.v(TAG, "getSelectSnapshotIntent: complete");
				// 9009 must match the request code checked in handleActivityResult.
				getActivity().startActivityForResult(arg0, 9009);
			}
		});

		return 1;
	}

	private h<byte[]> writeSnapshot(String fileName, String descr, long playedTime) {

		final b_2 metadataChange = new b_2.a_2().a(descr)
				.a(playedTime).a();

		// cachedData is taken now, so a snapshot read that completes before the open cannot
		// replace what gets uploaded.
		final byte[] data = cachedData;
		return com.google.android.gms.games.c_2.e(getActivity(), getAccount())
				.a(this.saveFileName, true, 3).a(new com.google.android.gms.d.d() {
					@Override
					public void a(Exception arg0) {
						Logger.e(TAG, "Error while opening Snapshot." + arg0.toString());
					}
				}).a(new com.google.android.gms.d.a_2<n.a_2<Snapshot>, byte[]>() {
					@Override
					public byte[] a(h<n.a_2<Snapshot>> task)
							throws Exception {
						Snapshot snapshot = task.d().b();

						// Set the data payload for the snapshot
						snapshot.c().a(data);

						// Create the change operation

						com.google.android.gms.games.c_2.e(getActivity(), getAccount())
								.a(snapshot, metadataChange)
								.a(new e<SnapshotMetadata>() {
									@Override
									public void a(SnapshotMetadata arg0) {
									}
								});

						return data;
					}

				}).a(new com.google.android.gms.d.c_2<byte[]>() {
					@Override
					public void a(h<byte[]> arg0) {
					}
				});
	}

	private h<byte[]> readSnapshot(String fileName) {
		return com.google.android.gms.games.c_2.e(getActivity(), getAccount()).a(fileName, true, 3).a(new com.google.android.gms.d.d() {
			@Override
			public void a(Exception arg0) {
				Logger.e(TAG, "Error while opening Snapshot." + arg0.toString());
			}
		}).a(new com.google.android.gms.d.a_2<n.a_2<Snapshot>, byte[]>() {
			@Override
			public byte[] a(h<n.a_2<Snapshot>> task)
					throws Exception {
				// Stays null if reading fails, and callers then receive null.
				byte[] output = null;

				// Read the byte content of the saved game.
				Snapshot snapshot = task.d().b();
				try {
					output = snapshot.c().d();
				} catch (IOException e) {
					Logger.e(TAG, "Error while reading Snapshot." + e.toString());
				}

				return output;

			}
		}).a(new com.google.android.gms.d.c_2<byte[]>() {
			@Override
			public void a(h<byte[]> arg0) {

			}
		});
	}


	@Override
    public void handleActivityResult(int requestCode, int actionCode, Intent intentData) {
        if (requestCode == 9009
                && intentData != null) {
            if (intentData.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                // Load a snapshot.
            	SnapshotMetadata snapshotMetadata = (SnapshotMetadata) intentData
                        .getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
            	
            	// The chosen snapshot replaces cachedData but is not written to the local file.
            	readSnapshot(snapshotMetadata.g()).a(new e<byte[]>() {
					@Override
					public void a(byte[] arg0) {
						cachedData = arg0;
					}
            	});

            } else if (intentData.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                // Create a new snapshot named with a unique string
                String unique = new BigInteger(281, new Random()).toString(13);
                // 281 random bits in base 13 give at most 76 digits, making a clash practically
                // impossible.
                this.saveFileName = "SAVE-" + unique + ".SAV";
            }
        }
	}

	boolean active;

	@Override
	public void onActivityStarted(Activity activity) {
      // restoreState uploads only while active; start and stop toggle it.
      active = true;
	}

	@Override
	public void onActivityPaused(Activity activity) {
      // Every pause requests a backup pass, even if no save was written.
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
