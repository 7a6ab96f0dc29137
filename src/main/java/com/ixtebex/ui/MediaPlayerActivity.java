/*
 * Plays a single video. onCreate reads the path from the intent and registers for surface
 * callbacks. surfaceCreated builds a MediaPlayer bound to that surface and prepares it in the
 * background. onPrepared then starts playback, and onDestroy releases the player. Any failure
 * during setup logs the path and closes the screen.
 */
package com.ixtebex.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvelia.android.R;

/**
 * Plays the video at the "video_path" extra on the layout's surface, once the surface exists.
 */
public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
	
	public static final String VIDEO_PATH = "video_path";
	
	/**
	 * Stays null until the surface is created. It is set back to null after onDestroy releases it,
	 * so a second release never happens.
	 */
	private MediaPlayer mMediaPlayer = null;
	private String path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer_2);
		
		path = getIntent().getStringExtra(VIDEO_PATH);
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		surface.getHolder().addCallback(this);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setOnPreparedListener(this);
			// prepareAsync returns at once, so a remote source does not block the UI thread;
			// playback begins only when onPrepared is called.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("MediaPlayerActivity", "cannot play " + path, e);
			finish();
		}
	}
	
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
