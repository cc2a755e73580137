/*
 * Plays one media item with MediaPlayer onto this view's surface and serves as the
 * MediaPlayerControl for an optional MediaController. setMediaUri only stores the source and asks
 * for playback. Each surfaceCreated builds a fresh player in openMedia and prepares it
 * asynchronously; the prepared listener then enables the controller and starts playback if it is
 * still wanted. surfaceDestroyed releases the player. The context must be an Activity: completion,
 * a touch and resizing cast it, and the first two finish it.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.io.IOException;

public class GraphicsMediaView extends SurfaceView implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
    private final String TAG = "GraphicsMediaView";
    private MediaPlayer mediaPlayer = null;
    private Uri mediaUri;
    /**
     * Set in onPrepared, cleared when openMedia makes a new player or a touch finishes the
     * Activity. Release does not clear it, so every player call also checks mediaPlayer for null.
     */
    private boolean prepared;
    private MediaController mediaController;
    private MediaPlayer.OnCompletionListener userCompletionListener;
    private MediaPlayer.OnPreparedListener userPreparedListener;
    private MediaPlayer.OnErrorListener userErrorListener;
    /**
     * Last value from the buffering listener, 0 to 100, reset to 0 for each new player.
     */
    private int bufferPercent;
    /**
     * Whether onPrepared should start playback. It is set by setMediaUri and by start before
     * preparation, and cleared by start once playing and by pause.
     */
    private boolean playWhenReady;
    private Context context;

    public GraphicsMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        getHolder().addCallback(this);
        setFocusable(true);
    }

    public GraphicsMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        getHolder().addCallback(this);
        setFocusable(true);
    }

    /**
     * Called once the video size is known or changes, to give this view the video's aspect ratio.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener
            = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
            Log.v(TAG, "onVideoSizeChanged ");
            resizeToVideo(mp, w, h);
        }
    };

    MediaPlayer.OnPreparedListener preparedListener
            = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The flag is set before the user listener and controller run, so they already see a
            // prepared view.
            prepared = true;

            if (userPreparedListener != null)
                userPreparedListener.onPrepared(mediaPlayer);

            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    };

    public void setMediaPath(String mediaPath) {
        setMediaUri(Uri.parse(mediaPath));
    }

    /**
     * Takes effect only at the next surface creation, since openMedia is called only from
     * surfaceCreated.
     */
    public void setMediaUri(Uri uri) {
        mediaUri = uri;
        playWhenReady = true;
    }

    private void openMedia() {
        if (mediaUri == null)
            return;

        // Broadcasts a pause command under this action, so a music player that listens for it
        // stops before this audio starts.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);

        // The earlier player is reset and released first, so at most one exists at a time.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            // All listeners are set before prepareAsync, so no callback from preparation is
            // missed.
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            prepared = false;

            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercent = 0;

            String path = mediaUri.getEncodedPath();
            if (!path.contains("/")) {
                AssetFileDescriptor descriptor = context.getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(context, mediaUri);
            }

            mediaPlayer.setDisplay(getHolder());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; preparedListener finishes the setup when the player is ready.
            mediaPlayer.prepareAsync();

            attachMediaController();
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + mediaUri, ex);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + mediaUri, ex);
        }
    }

    /**
     * Works in either order with openMedia, since both call attachMediaController, which waits
     * until a player exists.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }

        mediaController = controller;
        attachMediaController();
    }

    /**
     * Anchors the controller to the parent when it is a View, else to this view. It is enabled
     * only if the player is already prepared; otherwise onPrepared enables it.
     */
    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);

            View anchorView = this.getParent() instanceof View ?
                    (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(prepared);
        }
    }

    private MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.v(TAG, "Media completed");

                    if (mediaController != null)
                        mediaController.hide();

                    if (userCompletionListener != null)
                        userCompletionListener.onCompletion(mediaPlayer);

                    // Ending playback closes the host, after the controller is hidden and the user
                    // listener is told.
                    Activity s = (Activity) context;
                    s.finish();
                }
            };

    /**
     * A user error listener that returns true ends handling. Otherwise, if the view still has a
     * window, a dialog that only OK can close is shown, and OK reports completion to the user
     * listener. Returning true tells MediaPlayer the error was handled, so it does not call
     * completionListener, which would finish the Activity.
     */
    private MediaPlayer.OnErrorListener errorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    Log.d(TAG, "Error: " + what + "," + extra);

                    if (mediaController != null)
                        mediaController.hide();

                    if (userErrorListener != null)
                        if (userErrorListener.onError(mediaPlayer, what, extra))
                            return true;

                    // A dialog needs a window token; without one the error is only logged.
                    if (getWindowToken() != null) {

                        new AlertDialog.Builder(context, ResourceIds.style.AppCompatAlertDialogStyle)
                                .setTitle("Error")
                                .setMessage("This track could not be played")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                /* No error listener handled this, so
                                                 * at least report that playback is over.
                                                 */
                                                if (userCompletionListener != null)
                                                    userCompletionListener.onCompletion(mediaPlayer);
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    }

                    return true;
                }
            };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferPercent = percent;
                }
            };

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        userPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        userCompletionListener = onCompletionListener;
    }

    /**
     * Has package access, so code in this package can turn off finishing on touch.
     */
    boolean finishOnTouch = true;

    /**
     * Finishes the Activity only once the player is prepared and a controller is set. Clearing
     * prepared makes later touches and control calls do nothing. The touch is never consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (finishOnTouch && prepared && mediaPlayer != null && mediaController != null) {
            Activity s = (Activity) context;
            s.finish();
            prepared = false;
        }

        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // A trackball event toggles the controller under the same conditions and is not consumed.
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }

        return false;
    }

    /**
     * Back, volume, menu and call keys go straight to default handling. With a prepared player and
     * a controller, the headset hook toggles play and pause and is consumed. Any other key toggles
     * the controller and still reaches super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (prepared &&
                keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_MENU &&
                keyCode != KeyEvent.KEYCODE_CALL &&
                keyCode != KeyEvent.KEYCODE_ENDCALL) {
            if (mediaPlayer != null && mediaController != null) {
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    if (mediaPlayer.isPlaying()) {
                        pause();
                        mediaController.show();
                    } else {
                        start();
                        mediaController.hide();
                    }

                    return true;
                } else {
                    toggleController();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void toggleController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            playWhenReady = false;
        } else {
            playWhenReady = true;
        }
    }

    @Override
    public void pause() {
        // Clears playWhenReady even before preparation, so a pause then stops onPrepared from
        // starting playback.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        playWhenReady = false;
    }

    @Override
    public int getDuration() {
        // Before preparation this returns -1 in place of a duration.
        if (mediaPlayer != null && prepared)
            return mediaPlayer.getDuration();

        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared)
            return mediaPlayer.getCurrentPosition();

        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared)
            mediaPlayer.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer != null && prepared) ? mediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        // Returns the last buffering value while any player exists, prepared or not.
        if (mediaPlayer != null)
            return bufferPercent;

        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Unlike pause, this does not change playWhenReady.
     */
    public void suspendPlayback() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
        }
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /**
     * Starts a prepared player whatever playWhenReady holds, and shows the controller.
     */
    public void resumePlayback() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
        if (mediaController != null) {
            mediaController.show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceCreated");
        // Each new surface reopens the media from the start, because surfaceDestroyed released the
        // previous player.
        openMedia();
        requestLayout();
        invalidate();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceDestroyed");
        // The player is made again by openMedia when the surface is created again.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged");
    }

    /**
     * Fits the view to the display while keeping the aspect ratio, with integer division. Video
     * wider than tall fills the display width; otherwise, square video included, it fills the
     * height. On a 1920 by 1080 display, 1280 by 720 video gives 1920 by 1080, and 720 by 1280
     * gives 1080 * 720 / 1280 = 607 by 1080.
     */
    private void resizeToVideo(MediaPlayer mp, int w, int h) {
        if (mp == null)
            return;

        // No video track or size not known yet
        if (w <= 0 || h <= 0)
            return;

        Integer mWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        Integer mHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();

        ViewGroup.LayoutParams p = getLayoutParams();
        if (w > h) {
            p.width = mWidth;
            p.height = mWidth * h / w;
        } else {
            p.width = mHeight * w / h;
            p.height = mHeight;
        }

        setLayoutParams(p);
    }

}
