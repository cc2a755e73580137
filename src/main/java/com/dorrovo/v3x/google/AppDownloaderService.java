package com.dorrovo.v3x.google;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.dorrovo.resources.ResourceIndex;
import com.dorrovo.v3x.store.GooglePlayActivity;

/**
 * Downloads the expansion files for this app's store listing.
 */
public class AppDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        // Taken from the gp_key string resource.
        return getString(ResourceIndex.StringIds.gp_key);
    }

    @Override
    public byte[] getSALT() {
        // Returns GooglePlayActivity's SALT array itself, so both use the same bytes.
        return GooglePlayActivity.SALT;
    }
}
