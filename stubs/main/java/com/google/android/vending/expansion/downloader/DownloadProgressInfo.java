// Stand-in for the expansion downloader's DownloadProgressInfo: only the total size is kept.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	/** Total bytes of the download. */
	public long a;
}
