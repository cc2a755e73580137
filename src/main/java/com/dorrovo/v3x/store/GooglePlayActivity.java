/*
 * An abstract Play-store activity that holds app startup until external storage read access is
 * granted and a main expansion file is present, and otherwise shows a quit dialog that opens the
 * store listing. On API 23 and above, onCheckingAppPermissions asks for the permission through a
 * snackbar, and a grant reported to onRequestPermissionsResult leads to onBeforeAppStarted.
 * onBeforeAppStarted runs once per instance: it checks for the expansion file and starts a
 * download when the file is missing. DownloadStateHandler stores each reported state in
 * downloadState, and onResume reruns the file check when that state is 5. The downloader client
 * and handler are created together in onCreate and are both called in onStart and onStop.
 */
package com.dorrovo.v3x.store;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.g;
import com.dorrovo.resources.ResourceIndex;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.InviteAPI;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.SocialAPI;

import java.io.File;

/**
 * Subclasses must supply onLicenseFailed, which LicenseLifecycleCallbacks calls on the running
 * instance.
 */
public abstract class GooglePlayActivity extends AppActivity
{
    // Placeholder: replace with the application's own random salt.
    public static final byte[] SALT = new byte[]
    {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    final String logTag = "AppActivityGooglePlay";
    /**
     * Set by the first onBeforeAppStarted so that later calls return at once; nothing in this
     * class clears it.
     */
    boolean started;
    /**
     * Stays null until getDownloaderClient runs, and that method creates it together with
     * downloadStateHandler.
     */
    private g downloaderClient;
    public SocialAPI socialApi;
    public InviteAPI inviteApi;
    /**
     * onStart and onStop use this without a null check, so getDownloaderClient must already have
     * run, as it does in onCreate.
     */
    private DownloadStateHandler downloadStateHandler;
    /**
     * Holds the last state passed to DownloadStateHandler.a(int); onResume treats 5 as the cue to
     * recheck the expansion file.
     */
    private int downloadState;

    /**
     * Service 1 gives the inherited default API, 2 gives the socialApi field, and any other code
     * gives null.
     */
    @Override
    public SocialAPI getSocialAPI(int service)
    {
        if (service==1)
            return defaultSocialAPI;
        else if (service==2)
            return socialApi;
        return null;
    }

    /**
     * The first call creates the handler and the client, and later calls return that same client,
     * so the two fields are either both set or both null.
     */
    private g getDownloaderClient()
    {
        if (downloaderClient != null) return downloaderClient;

        downloadStateHandler = new DownloadStateHandler();
        downloaderClient = new g(this);

        return downloaderClient;
    }

    /**
     * Returns true when either Wi-Fi or mobile reports connected; any exception, including one
     * from a null ConnectivityManager, is caught and gives false.
     */
    public boolean isNetworkAvailable() 
    {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            if (wifiInfo != null && wifiInfo.isConnected())
            {
            	return true;
            }
            
            if (mobileInfo == null) return false;
            
            if (mobileInfo.isConnected()) return true;
        }        
        catch (Throwable th)
        {
        }
        return false;
    }
    
	/**
	 * Called from LicenseLifecycleCallbacks once a refused license response goes past its
	 * tolerance.
	 */
	public abstract void onLicenseFailed();
    
    /**
     * Native code receives the store tag and SDK level after the base setup, and the client is
     * then built so that onStart finds downloadStateHandler non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Logger.v(logTag, "onCreate");

        super.onCreate(savedInstanceState);
            
        native_onInitOS("GOOGLEPLAY", Build.VERSION.SDK_INT);
        inviteApi = InviteAPI.adapter;

        getDownloaderClient();
    }
    
	@Override
	protected void onResume() 
	{
	    Logger.v(logTag, "onResume");

		// A permission asked for earlier is checked again here, so a grant made while the activity
		// was paused is still acted on.
		if (permissionPending && ContextCompat.checkSelfPermission(instance, pendingPermission) == PackageManager.PERMISSION_GRANTED)
		{
			onPermissionGranted(pendingPermission);
		}

		// When the handler's last recorded state is 5, the expansion check runs again, and startup
		// continues only if the file now exists; otherwise the quit dialog appears.
		if (downloadState == 5)
        {
            // Resets the state so that a later resume does not rerun startup or its dialog.
            downloadState = 0;
            // If the file is still missing, ensureExpansionDownloaded itself starts a download or
            // shows the dialog before the check below runs.
            setExpansionReady(ensureExpansionDownloaded());

            if (hasExpansionFiles())
            {
                continueStartup();
            }
            else
                showPiracyDialog(ResourceIndex.StringIds.text_piracy, ResourceIndex.StringIds.text_quit);
        }

		super.onResume();
	}
	
    @Override
    protected void onStop() 
    {
        Logger.v(logTag, "onStop");
        	
        // This mirrors onStart: the handler gets its paired call first, then the client, and both
        // happen before the base onStop.
        downloadStateHandler.b(this);
        getDownloaderClient().f();
        super.onStop();
    }

    @Override
    protected void onStart() 
    {
        Logger.v(logTag, "onStart");

        downloadStateHandler.a(this);
        getDownloaderClient().e();
        super.onStart();
    }

    /**
     * The snackbar on screen, if there is one; onKeyDown uses its presence to decide whether the A
     * and Back keys act on it.
     */
    private Snackbar snackbar;

    /**
     * Dismisses and forgets the tracked snackbar; a second call finds null and does nothing.
     */
    private void dismissSnackbar() 
    {
        if (snackbar != null) 
        {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * The new snackbar replaces the tracked one without dismissing the old one, and its text may
     * wrap to five lines so long permission messages fit.
     */
    private void showSnackbar(Snackbar snackbar) 
    {
        this.snackbar = snackbar;
        if (this.snackbar != null)
        {
            TextView textView = this.snackbar.getView().findViewById(ResourceIndex.ViewIds.snackbar_text);
            textView.setMaxLines(5);
            this.snackbar.show();
        }
    }

    /**
     * Shown after a refusal; its Retry action asks again with request code 9007, so the answer
     * comes back through onRequestPermissionsResult.
     */
    private void showStoragePermissionRetry(final String permission) 
    {
        Snackbar snackbar = Snackbar.make(
                instance.getWindow().getDecorView().getRootView(),
                getString(ResourceIndex.StringIds.text_permission_insist_read_storage),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(ResourceIndex.StringIds.text_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSnackbar();
			            ActivityCompat.requestPermissions(instance, new String[] {permission}, 9007);
                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
        showSnackbar(snackbar);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise the first call sets
     * startup state 0, records the permission as pending and shows an Allow snackbar; while a
     * permission is pending, later calls return false and show nothing new.
     */
    private boolean checkPermission(final String permission) {
		if (ContextCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED) 
		{			
            if (permissionPending)
                return false;

            setStartupState(0);

			setPendingPermission(permission);
            
            Snackbar snackbar = Snackbar.make(
                    instance.getWindow().getDecorView().getRootView(),
                    getString(ResourceIndex.StringIds.text_permission_ask_read_storage),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(ResourceIndex.StringIds.text_allow), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            dismissSnackbar();
							ActivityCompat.requestPermissions(instance, new String[] {permission}, 9007);
						}
					})
					.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
            showSnackbar(snackbar);
            return false;
        }
        return true;
    }
    
    /**
     * Code 9007 is the storage request made from the snackbars and from onKeyDown; only the first
     * result is read, and an empty array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) 
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) 
        {
            case 9007:
                Logger.v(logTag, "RC_PERMISSION_REQUEST");

                boolean permissionsGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionsGranted)
                {
                	// onBeforeAppStarted returns at once if it has already run, so a repeated
                	// grant does not start the app twice.
                	onBeforeAppStarted();
                    dismissSnackbar();
                }
                else
                {
                    Logger.v(logTag, "askAgainForDangerousPermission");
                    // The retry always asks for external storage read access, whatever permission
                    // was refused.
                    showStoragePermissionRetry(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                break;
            // Code 9008 is only logged.
            case 9008:
                Logger.v(logTag, "RC_PERMISSION_OTHER");
                break;
        }
    }

    /**
     * Stores the main file path for the current version code in expansionFilePath, deletes any
     * file at the paths built for lower version codes, and returns true only when the current file
     * exists with a length above zero.
     */
    public boolean hasExpansionFiles()
    {
        String mainFileName = com.google.android.vending.expansion.downloader.b_2.a(getContext(), true, getVersionCode());
        expansionFilePath = com.google.android.vending.expansion.downloader.b_2.a(getContext(), mainFileName);
        Logger.v(logTag, "<APKx> Checking for " + expansionFilePath + " ...");

        try {
            // Delete expansion files left over from older versions
            {
                // For version code 4, indices 1, 2 and 3 are checked; a version code of 1 or less
                // skips the loop.
                for (int index=1; index<getVersionCode(); index++)
                {
                    String patchFileName = com.google.android.vending.expansion.downloader.b_2.a(getContext(), true, index);
                    File patchFile = new File(com.google.android.vending.expansion.downloader.b_2.a(getContext(), patchFileName));
                    if (patchFile.exists())
                    {
                        Logger.v(logTag, "<APKx> Delete " + patchFileName);
                        patchFile.delete();
                    }
                }
            }
        }
        catch (Throwable th)
        {
            Logger.e(logTag, "<APKx> Error scan file " + th.getLocalizedMessage());
            th.printStackTrace();
        }
        
        // A failure here leaves the method returning false, the same as a missing file.
        try {
            // Scan main file (main.xxx.package.obb)
            {
                File expansionFile = new File(expansionFilePath);
                if (expansionFile.exists())
                {
                    long length = expansionFile.length();
                    Logger.v(logTag, "<APKx> file length is " + length);
                    if (length > 0)
                    {	
                        return true;
                    }
                    else 
                    {
                    	// An empty file counts as absent and is removed, after which the method
                    	// returns false.
                    	expansionFile.delete();
                    }
                } 
                else
                {
                    Logger.e(logTag, "<APKx> Error expansion files is not ready");
                }
            }
        }
        catch (Throwable th)
        {
            Logger.e(logTag, "<APKx> Error scan file " + th.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Receives state and progress callbacks, and only the state is acted on.
     */
    public class DownloadStateHandler extends com.google.android.vending.expansion.downloader.impl.a_2
    {
        @Override
        public void a(int newState)
        {
            // Every state is stored, including 5, which onResume acts on the next time it runs.
            downloadState = newState;

            if (newState != 5)
            {
                // States of 15 and up show a short toast with the string resource found for that
                // state; lower states other than 5 are only stored.
                if (newState >= 15)
                {

                    int stringResourceID = com.google.android.vending.expansion.downloader.b_2.a(newState);
                    Toast.makeText(AppActivity.getContext(), stringResourceID, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void a(DownloadProgressInfo progress)
        {
            long total = progress.a;
        }
    };

    /**
     * When the field is still null, getDownloaderClient fills it and e() is called on it; d() is
     * then called and a short download toast is shown.
     */
    private void startDownload()
    {
        if (downloaderClient == null)
            getDownloaderClient().e();

        getDownloaderClient().d();

        Toast.makeText(getContext(), getText(ResourceIndex.StringIds.text_download_title), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the main file is present, and also when any exception is thrown; when the
     * file is missing it starts a download or shows the quit dialog, then returns false.
     */
    public boolean ensureExpansionDownloaded()
    {
        try
        {
            // Download the expansion files when they are missing
            if (!hasExpansionFiles())
            {
                Logger.v(logTag, "<APKx> Starting download.");

                // Build an Intent to start the app from the download notification
                Intent notifierIntent = new Intent(this, AppActivity.class);
                // NEW_TASK together with CLEAR_TOP brings an existing AppActivity to the top,
                // rather than stacking another one, when the notification is tapped.
                notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused,
                // and its extras are refreshed on later calls.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Start the download service (if required)
                int startResult = DownloaderService.a(
                    this,
                    "downloader-channel",
                    pendingIntent,
                    SALT,
                    getString(ResourceIndex.StringIds.gp_key));

                Logger.v(logTag, "<APKx> startResult " + startResult);

                // Download only when one is needed and the network is reachable
                if (startResult != 0 && isNetworkAvailable())
                {
                    startDownload();
				}
                else
                {
                    showPiracyDialog(ResourceIndex.StringIds.text_piracy, ResourceIndex.StringIds.text_quit);
				}

                // False tells the caller the file is not ready yet, even when a download has just
                // begun.
                return false;
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }

        return true;
    }

	/**
	 * Runs once per instance: it sets startup state 1 and records whether the expansion file is
	 * ready before the base method runs. It then initialises native game API 2 if gameAPI exists,
	 * and continues startup when a resume was waiting.
	 */
	@Override
    public void onBeforeAppStarted()
	{
	    Logger.v(logTag, "onBeforeAppStarted");

        if (started)
            return;
        started = true;

        setStartupState(1);

        setExpansionReady(ensureExpansionDownloaded());

        super.onBeforeAppStarted();

        if (gameAPI != null)
            native_onInitGameAPI(2);

        if (resumePending)
            continueStartup();
	}
	
	/**
	 * Runtime permissions start at API 23, so older devices start at once; newer ones start here
	 * only when storage read access is already granted, and otherwise the snackbar path in
	 * checkPermission takes over.
	 */
	@Override
	public void onCheckingAppPermissions()
	{
        Logger.v(logTag, "onCheckingAppPermissions");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
            Logger.v(logTag, "askForDangerousPermission");
			if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            {
			    onBeforeAppStarted();
			}
		}
		else
            onBeforeAppStarted();
	}

	/**
	 * While a snackbar is shown, gamepad button A asks for storage read access again and Back only
	 * dismisses it, and both keys are consumed; in every other case the base handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {		
		if (snackbar != null)
		{
			if (keyCode == KeyEvent.KEYCODE_BUTTON_A) 
		    {
                dismissSnackbar();
                ActivityCompat.requestPermissions(instance, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 9007);
	            return true;
		    }
		    else if (keyCode == KeyEvent.KEYCODE_BACK) 
		    {
                dismissSnackbar();
	            return true;
		    }
		}
		return super.onKeyDown(keyCode, event);
    }

    /**
     * Native code receives the data URI as text, and the GCM extra as the action when that extra
     * is present; an intent without data is ignored.
     */
    private void handleLaunchIntent(Intent intent)
    {
        if (intent.getData() != null)
        {
            String action = null;
            String data = intent.getData().toString();

            if (intent.hasExtra("GCM"))
                action = intent.getStringExtra("GCM");

            native_applicationDidFinishLaunching(data, action);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        handleLaunchIntent(intent);
    }

    /**
     * Every result goes to each non-null API before the base class, with no filtering by request
     * code here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (socialApi != null)
            socialApi.handleActivityResult(requestCode, resultCode, data);

        if (inviteApi != null)
            inviteApi.handleActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The market: scheme is tried first, and the web listing is used when no activity handles that
     * scheme.
     */
    public void openStorePage()
    {
        final String appName = getPackageName();
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    /**
     * Sets startup state 0 and shows a dialog that cannot be cancelled; its only button opens the
     * store page and finishes the activity.
     */
    public void showPiracyDialog(int title, int buttonStringID)
    {
        setStartupState(0);

        // Construct the dialog
        AlertDialog.Builder alert;
        // Below API 11 the builder takes no theme; from API 14 the device default dark theme is
        // used, and Holo dark covers API 11 to 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            alert = new AlertDialog.Builder(this);
        }
        else
        {
            int style = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_HOLO_DARK;
            alert = new AlertDialog.Builder(this, style);
        }
        alert.setMessage(getString(title)).setCancelable(false).setPositiveButton(getString(buttonStringID),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((GooglePlayActivity) instance).openStorePage();
                    instance.finish();
                }
            }
        );
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Identifies this store as type 1 to code that asks the base activity.
     */
    @Override
    public int getStoreType()
    {
        return 1;
    }
}
