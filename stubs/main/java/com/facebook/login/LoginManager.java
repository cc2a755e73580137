package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager. There is no server: login starts the stand-in
 * login screen, and its activity result, routed through the CallbackManager, either grants a
 * local token with the asked permissions or cancels.
 */
public class LoginManager
{
	public static final int LOGIN_REQUEST_CODE = 0xFACE;

	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static LoginManager instance;

	private List<String> askedPermissions = new ArrayList<String>();

	public static synchronized LoginManager getInstance()
	{
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback()
		{
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					Date expires = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
					// Unlike the SDK, which gets the token from the server, this makes a random
					// one granting every asked permission.
					AccessToken token = new AccessToken(UUID.randomUUID().toString(), askedPermissions, expires);
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				}
				else if (resultCode == Activity.RESULT_CANCELED)
				{
					callback.onCancel();
				}
				else
				{
					callback.onError(new FacebookException("Login failed with result code " + resultCode));
				}
				return true;
			}
		});
	}

	/**
	 * Logs in with read permissions.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		startLogin(activity, permissions);
	}

	/**
	 * Logs in with publish permissions.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		startLogin(activity, permissions);
	}

	/**
	 * Clears the current token; tracking trackers are told with null.
	 */
	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	private void startLogin(Activity activity, Collection<String> permissions)
	{
		askedPermissions = new ArrayList<String>(permissions);
		Intent intent = new Intent("com.facebook.stub.LOGIN")
				.putExtra("permissions", askedPermissions.toArray(new String[0]));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}
}
