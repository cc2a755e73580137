package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog. There is no server: show() starts the stand-in
 * share screen, and its activity result, routed through the CallbackManager, reaches the share
 * callback registered last (it may be registered after show()).
 */
public class ShareDialog
{
	public static final int SHARE_REQUEST_CODE = 0xFACF;

	public enum Mode
	{
		AUTOMATIC
	}

	private final Activity activity;

	public ShareDialog(Activity activity)
	{
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType)
	{
		// Always true, unlike the SDK, which checks that an app or web dialog can show it.
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback)
	{
		((CallbackManagerImpl) callbackManager).registerCallback(SHARE_REQUEST_CODE, new CallbackManagerImpl.Callback()
		{
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				if (resultCode == Activity.RESULT_OK)
					callback.onSuccess(new Sharer.Result());
				else if (resultCode == Activity.RESULT_CANCELED)
					callback.onCancel();
				else
					callback.onError(new FacebookException("Share failed with result code " + resultCode));
				return true;
			}
		});
	}

	public void show(Object content)
	{
		show(content, Mode.AUTOMATIC);
	}

	/**
	 * Content is a ShareLinkContent (its link goes in as the "link" extra) or a
	 * SharePhotoContent (its photo count goes in as the "photoCount" extra).
	 */
	public void show(Object content, Mode mode)
	{
		// The mode is ignored.
		Intent intent = new Intent("com.facebook.stub.SHARE");
		if (content instanceof ShareLinkContent)
		{
			ShareLinkContent link = (ShareLinkContent) content;
			if (link.getContentUrl() != null)
				intent.putExtra("link", link.getContentUrl().toString());
		}
		else if (content instanceof SharePhotoContent)
		{
			intent.putExtra("photoCount", ((SharePhotoContent) content).getPhotos().size());
		}
		activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
	}
}
