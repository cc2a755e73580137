/*
 * Plays a movie full screen. playFile starts this activity for a result with the file path in the
 * intent. onCreate builds a GraphicsMediaView with a MediaController inside a centered layout. The
 * pause and resume callbacks suspend and restart playback.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class GraphicsMovieActivity extends Activity
{
	private MediaController mediaController;
	private GraphicsMediaView movieView;
	private RelativeLayout container;
	/**
	 * Request code passed to startActivityForResult, so the calling activity can match the result.
	 */
	public static int requestCode = 0x1F1DD;	
	boolean wasPaused;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Requires the "path" extra that playFile puts into the intent.
        String path = getIntent().getExtras().getString("path");
		
		movieView = new GraphicsMediaView(getActivity(),null);
		
        mediaController = new MediaController(getActivity());
        movieView.setMediaController(mediaController);
        movieView.setMediaPath(path);
		
		// make content area full screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			movieView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			movieView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			movieView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);



		
 		container = new RelativeLayout(this);
		// The container fills the content area and centers the movie view, and bringToFront keeps
		// it above other content.
		LinearLayout.LayoutParams youTubeViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		addContentView(container, youTubeViewLayoutParams);
		container.addView(movieView);
		container.setGravity(Gravity.CENTER);
		container.bringToFront();

	}
	
	public static void playFile(Activity activity, String path)		
	{
		Intent intent = new Intent();
		intent.setClass(activity, GraphicsMovieActivity.class);
		Bundle data = new Bundle();
		data.putString("path", path);
		intent.putExtras(data);
		
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onPause()
	{
		wasPaused = true;
		super.onPause();
		if (movieView!=null)
			movieView.suspendPlayback();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys keep their default handling; any other key finishes the activity before the
		// event is passed on.
		int action = event.getKeyCode();
        switch (action)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return super.onKeyDown(keyCode, event);
            default:
            {
            	finish();
            	return super.onKeyDown(keyCode, event);
            }
        }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// wasPaused skips the first onResume after onCreate, so playback resumes only after a real
		// pause.
		if (movieView!=null && wasPaused)
			movieView.resumePlayback();
		wasPaused = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);		
    }
    
    /**
     * Returns this activity for the view and controller constructors.
     */
    Activity getActivity() { return this; }
}
