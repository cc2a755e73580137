package com.dorrovo.resources;

import com.dorrovo.v3x.R;

/**
 * Resource ids under the names the store and input code uses.
 */
public final class ResourceIndex
{
	/**
	 * Each constant is the same int as the R field it copies, so code using either name reaches
	 * the same resource.
	 */
	public static final class StringIds
	{
		/**
		 * Read by AppDownloaderService.getPublicKey as the store's public key.
		 */
		public static final int gp_key = R.string.gp_key;
		public static final int ios_app_client_id = R.string.ios_app_client_id;
		public static final int text_allow = R.string.text_allow;
		public static final int text_connected = R.string.text_connected;
		public static final int text_disconnected = R.string.text_disconnected;
		public static final int text_download_title = R.string.text_download_title;
		public static final int text_permission_ask_read_storage = R.string.text_permission_ask_read_storage;
		public static final int text_permission_insist_read_storage = R.string.text_permission_insist_read_storage;
		public static final int text_piracy = R.string.text_piracy;
		public static final int text_quit = R.string.text_quit;
		public static final int text_retry = R.string.text_retry;
	}

	public static final class ViewIds
	{
		public static final int snackbar_text = R.id.snackbar_text;
	}
}
