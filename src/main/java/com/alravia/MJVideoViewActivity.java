/*
 * Plays one fixed remote video with standard playback controls, starting as soon as the activity
 * is created.
 */
package com.alravia;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * video view  activity 
 *
 */
public class MJVideoViewActivity extends Activity{
	private  String uri="http://media.example/app/intro.mp4";
    private VideoView videoView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoactivity_main);
		videoInit();
	}
	 private void videoInit() {
	        videoView = (VideoView) findViewById(R.id.open_videoView);
	       
	        videoView.setVideoURI(Uri.parse(uri));
	        Log.i("parse", "parse"+uri);
	        // The controller and the view are linked both ways, so the controls drive this
	        // VideoView and the view can show the controls.
	        MediaController mediaController = new MediaController(this);
	        videoView.setMediaController(mediaController);
	        mediaController.setMediaPlayer(videoView);
	        videoView.start();
	        videoView.requestFocus();
	    }
}
