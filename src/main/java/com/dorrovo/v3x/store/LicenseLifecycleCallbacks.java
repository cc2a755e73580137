/*
 * Ties a license check to the lifecycle of the main AppActivity instance. initLicenseCheck builds
 * the checker from the package name, a device id and a public key, along with a result handler
 * bound to the given context. When that instance is created, onActivityCreated passes the handler
 * to the checker, and when it is destroyed the checker's a() is called; other activities are
 * ignored. initLicenseCheck must run before the instance is created, or onActivityCreated has
 * nothing to pass. Refusals beyond the tolerated count call onLicenseFailed on the
 * GooglePlayActivity.
 */
package com.dorrovo.v3x.store;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.vending.a.d;
import com.google.android.vending.a.e;
import com.google.android.vending.a.l;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;

public class LicenseLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    d licenseChecker;
    LicenseResultHandler licenseCallback;

    /**
     * Each handler keeps its own refusal count, so every call to initLicenseCheck starts the count
     * again from zero.
     */
    class LicenseResultHandler implements e {
        /**
         * The context must be an Activity, or the casts in a and b throw.
         */
        public LicenseResultHandler(Context context) {
            this.context = context;
        }

        Context context;

        private int dontAllowCount;

        /**
         * Returns early when the activity is finishing, and otherwise does nothing.
         */
        @Override
        public void a(int reason) {
            if (((Activity) context).isFinishing())
                return;
        }

        // Access refused; response 291 is tolerated up to five times
        @Override
        public void b(int responseCode) {
            Logger.v("LicenseCheck", "dontAllow: " + responseCode);

            if (((Activity) context).isFinishing())
                return;

            // For example, the first five 291 responses only raise dontAllowCount to 5; the sixth,
            // or any other code, reports the failure.
            if (responseCode == 291 && dontAllowCount < 5) {
                dontAllowCount++;
                return;
            }

            ((GooglePlayActivity) AppActivity.instance).onLicenseFailed();
        }

        @Override
        public void c(int errorCode) {
            Logger.v("LicenseCheck", "applicationError: " + errorCode);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Nothing happens before initLicenseCheck, because licenseChecker is still null.
        if (activity == AppActivity.instance)
        {
            if (licenseChecker != null)
                licenseChecker.a(licenseCallback);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (activity == AppActivity.instance)
        {
            if (licenseChecker != null)
                licenseChecker.a();
        }
    }

    // Placeholder: replace with the application's own random salt.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public void initLicenseCheck(Context context, String deviceId, String publicKey)
    {
        Context applicationContext = context;
        
        licenseCallback = new LicenseResultHandler(context);

        // Construct the license checker.
        licenseChecker = new d(
                applicationContext, new l(
                applicationContext,
                new com.google.android.vending.a.a_2(
                    SALT, 
                    applicationContext.getPackageName(),
                    deviceId
                )
            ),
            publicKey);
    }

    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
}
