/*
 * Connects the app's SocialAPI calls to the Facebook SDK for sign-in, permission requests and
 * share dialogs. Each call starts its work and returns at once, and callers poll for results
 * through getSignInStatus, getDialogStatus and getDialogResult. The constructor registers one
 * CallbackManager for the login callback, and each share dialog registers on the same manager, so
 * handleActivityResult must forward activity results to it. loginState starts as pending, becomes
 * the login code on a successful login or a live token, and returns to the dialog code on cancel,
 * error or logout. Dialogs are built on the UI thread through runOnUiThread, and their callbacks
 * write requestStatus and lastError for later polling.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import applinks.AppLinkHelper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI extends SocialAPI {
	/**
	 * Keys for the JSON argument of the share calls; of these, the methods here read contentURL,
	 * imageURL and caption.
	 */
	final public String logTag = "FacebookAPI";
	final public String appLinkUrlKey = "appLinkURL";
	final public String appInvitePreviewImageKey = "appInvitePreviewImageURL";
	final public String promoCodeKey = "promoCode";
	final public String promoTextKey = "promoText";
	final public String destinationKey = "destination";
	final public String contentUrlKey = "contentURL";
	final public String imageKey = "image";
	final public String imageUrlKey = "imageURL";
	final public String userGeneratedKey = "userGenerated";
	final public String captionKey = "caption";

	/**
	 * One of the three request codes inherited from SocialAPI, returned as is by getSignInStatus;
	 * getAccessToken and getExpirationDate treat the pending code as having no token.
	 */
	private int loginState = dialogRequestCode;
	private Context context;
	/**
	 * Share dialog outcome for getDialogStatus: 0 while a dialog is pending, 200 on success, 400
	 * on cancel or error, and 500 when the photo cannot be loaded or shown; written from the
	 * dialog callbacks.
	 */
	private int requestStatus;
	/**
	 * Set only by the photo share error callback and returned by getDialogResult; null until such
	 * an error occurs.
	 */
	private String lastError;
	private final String publicProfilePermission = "public_profile";
	private final String userFriendsPermission = "user_friends";
	private final String emailPermission = "email";
	private final String publishActionsPermission = "publish_actions";
	/**
	 * Updated by the token tracker on every change and null until it reports a token.
	 */
	private AccessToken accessToken;


	CallbackManager callbackManager;

	AccessTokenTracker accessTokenTracker;

	/**
	 * The context must be an Activity, because getActivity casts it and the app-link lookup below
	 * reads its intent right away.
	 */
	public FacebookAPI(Context context, Bundle savedInstanceState) {
		this.context = context;

		Uri targetUrl = AppLinkHelper.getTargetUrl(getActivity(), getActivity().getIntent());
		if (targetUrl != null) {
			Logger.i(logTag, "App Link Target URL: " + targetUrl.toString());
		}

		// Stays pending until a login callback or a valid token change sets another state.
		loginState = pendingRequestCode;

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				loginState = loginRequestCode;
				Logger.i(logTag, "openSession: onSuccess");
			}

			@Override
			public void onCancel() {
				loginState = dialogRequestCode;
				Logger.i(logTag, "openSession: onCancel");
			}

			@Override
			public void onError(FacebookException exception) {
				loginState = dialogRequestCode;
				Logger.i(logTag, "openSession: onError");
			}

		});

		// A null or expired token is still stored, but loginState changes only for a live token.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				accessToken = currentAccessToken;

				if (accessToken != null) {
					if (!accessToken.isExpired()) {
						Logger.i(logTag, "onCurrentAccessTokenChanged");
						loginState = loginRequestCode;
					}
				}
			}
		};
		// Tracking stops in onActivityDestroyed and restarts in onActivityStarted.
		accessTokenTracker.startTracking();
	}

	private void showToast(String msg) {
		Context appContext = getActivity().getApplicationContext();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(appContext, msg, duration);
		toast.show();
	}

	Activity getActivity() {
		return (Activity) context;
	}

	/**
	 * Runs on the UI thread. A passive call never opens the login dialog and only logs whether the
	 * state is already signed in. An active call splits the permissions on commas with optional
	 * spaces, so "email, public_profile" becomes [email, public_profile].
	 */
	private void startLogin(boolean active, String permissions) {
		Logger.i(logTag, "openSession " + active);

		if (!active) {
			if (loginState == loginRequestCode) {
				Logger.i(logTag, "Already logged in");
				return;
			}
			else {
				Logger.i(logTag, "Not previously logged in");
				return;
			}
		}
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(permissions.split("\\s*,\\s*")));
	}

	@Override
	public boolean signIn(final boolean active, final String permissions) {
		// Pending is set before the UI-thread work runs, so a poll right after this call does not
		// see an earlier state. The value true is returned whatever the outcome.
		loginState = pendingRequestCode;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				Logger.v(logTag, "openSession : " + permissions);
				startLogin(active, permissions);
			}
		};

		getActivity().runOnUiThread(r);

		return true;
	}

	@Override
	public String getAccessToken() {
		// While sign-in is pending, any held token is hidden; "" means no token.
		if (null == accessToken || loginState == pendingRequestCode) {
			return "";
		}

		return accessToken.getToken();
	}

	@Override
	public long getExpirationDate() {
		// The expiry is returned in epoch milliseconds from Date.getTime; 0 means no token.
		if (null == accessToken || loginState == pendingRequestCode) {
			return 0;
		}
		return accessToken.getExpires().getTime();
	}

	@Override
	public int getSignInStatus() {
		return loginState;
	}

	/**
	 * The audience string is requested as one permission name; the result arrives through the
	 * registered login callback.
	 */
	@Override
	public boolean requestPublishPermissions(String audience) {
		LoginManager.getInstance().logInWithPublishPermissions(getActivity(), Arrays.asList(new String[]{audience}));
		return true;
	}

	@Override
	public boolean requestReadPermissions(String audience) {
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(new String[]{audience}));
		return true;
	}

	@Override
	public boolean hasPermission(String permission) {
		if (null == accessToken) {
			return false;
		}
		// Only permissions recorded in the current token count, so a grant reads true once a token
		// that includes it arrives.
		Set<String> permissions = accessToken.getPermissions();
		return permissions.contains(permission);
	}

	@Override
	public int presentAppInvite(String link) {
		Logger.v(logTag, "presentAppInvite is deprecated");
		Logger.v(logTag, link);
		// Nothing is shown: the dialog is reported as failed with 400, and 0 is returned.
		requestStatus = 400;
		return 0;
	}

	/**
	 * Flattens the top-level keys into string extras, and non-string values are stored in their
	 * string form. Input of three characters or fewer, such as "{}", gives an empty bundle, and so
	 * does a parse error, which is only printed.
	 */
	private Bundle jsonToBundle(String json) {
		Bundle result = new Bundle();
		if (json.length() > 3) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Iterator<?> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					result.putString(key, jsonObject.getString(key));
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean logout() {
		LoginManager.getInstance().logOut();
		loginState = dialogRequestCode;
		// Returns false in every case, after the login state has been reset.
		return false;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The login and share callbacks only run once their activity results pass through here.
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null when the stream cannot be opened or the image cannot be decoded;
	 * try-with-resources closes the stream in both cases.
	 */
	private Bitmap loadBitmap(Uri uri) {
		try (InputStream photoStream = getActivity().getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(photoStream);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int presentShareLink(String json) {
		// Always returns 0, and the outcome shows up only in requestStatus. A missing contentURL
		// ends the UI task early and leaves requestStatus at 0.
		final Bundle args = jsonToBundle(json);

		requestStatus = 0;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = args.getString(contentUrlKey);
				if (null == url) {
					Logger.e(logTag, "FB_APP_INVITE_CONTENT_URL is null");
					return;
				}
				
				ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();

				ShareDialog dialog = new ShareDialog(getActivity());
				dialog.show(content, ShareDialog.Mode.AUTOMATIC);

				dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						requestStatus = 200;
						Logger.v(logTag, "onSuccess");
					}

					@Override
					public void onCancel() {
						requestStatus = 400;
						Logger.v(logTag, "onCancel");
					}

					@Override
					public void onError(FacebookException exception) {
						requestStatus = 400;
						Logger.e(logTag, "onError " + exception);
					}
				});
			}
		};

		getActivity().runOnUiThread(r);

		return 0;
	}

	@Override
	public int presentSharePhoto(String json) {
		final Bundle args = jsonToBundle(json);

		String uriStr = args.getString(imageUrlKey);
		if (null == uriStr) {
			Logger.e(logTag, "FB_SHARE_PHOTO_IMAGE_URL_KEY is null");
			return -1;
		}

		args.getString(captionKey);

		requestStatus = 0;

		// Paths starting with ~ go through AppActivity.gameState.resolveUri; any other string is
		// parsed directly as a URI.
		Uri photoUri = uriStr.startsWith("~") ? AppActivity.gameState.resolveUri(uriStr) : Uri.parse(uriStr);

		// The bitmap is decoded on the calling thread before any UI work; a failure reports 500
		// and returns -1.
		Bitmap image = loadBitmap(photoUri);
		if (null == image) {
			requestStatus = 500;
			return -1;
		}

		// When the dialog cannot show photo content, nothing is queued and the call reports 500
		// and returns -1.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ShareDialog shareDialog = new ShareDialog(getActivity());
					shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							requestStatus = 200;
						}

						@Override
						public void onCancel() {
							requestStatus = 400;
						}

						@Override
						public void onError(FacebookException exception) {
							exception.printStackTrace();
							// On error, the message is shown as a toast and kept for
							// getDialogResult.
							showToast(exception.getLocalizedMessage());
							lastError = exception.getLocalizedMessage();
							requestStatus = 400;
						}
					});

					SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
					SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
					shareDialog.show(content);
				}
			};

			getActivity().runOnUiThread(r);

			return 0;
		}
		else {
			requestStatus = 500;
			return -1;
		}

	}

	@Override
	public int getDialogStatus() {
		return requestStatus;
	}

	@Override
	public String getDialogResult() {
		return lastError;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (accessTokenTracker != null)
			accessTokenTracker.stopTracking();
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (accessTokenTracker != null)
			accessTokenTracker.startTracking();
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

}
