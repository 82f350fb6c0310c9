/*
 * Serves as the home screen: it loops an intro video in the background, asks for coarse location
 * at runtime on API 23 and later, and routes taps on its menu rows to the device, timer manager,
 * help, shopping and video screens with a slide animation. The timer-manager row checks the
 * connected flag in the ExitApplication singleton, which other screens clear on disconnect. The
 * back key opens a confirmation dialog whose confirm button calls ExitApplication's exit.
 */
package com.alravia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

/**
 * application's main screen
 *
 */
public class MainActivity extends Activity implements View.OnClickListener,MediaPlayer.OnCompletionListener{
	private LinearLayout linearLayoutAdd;
	private LinearLayout linearLayoutManage;
	private LinearLayout linearLayoutHelp;
	private LinearLayout linearLayoutShop;
	private LinearLayout linearLayoutVideo;
	private  String uri="http://media.example/app/intro.mp4";
    private VideoView videoView;
    private Dialog mDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//add activity to ExitApplication
		ExitApplication.getInstance().addActivity(this);
		initview();
	}
	public void initview()
	{
		linearLayoutAdd=(LinearLayout) findViewById(R.id.imageView_add);
		linearLayoutManage=(LinearLayout) findViewById(R.id.imageView_manage);
		linearLayoutHelp=(LinearLayout) findViewById(R.id.imageView_help);
		linearLayoutShop=(LinearLayout) findViewById(R.id.imageView_gouwu);
		linearLayoutVideo=(LinearLayout) findViewById(R.id.get_video_bofang);
		linearLayoutAdd.setOnClickListener(this);
		linearLayoutManage.setOnClickListener(this);
		linearLayoutHelp.setOnClickListener(this);
		linearLayoutShop.setOnClickListener(this);
		// The video row gets this activity as its listener here, but onClick has no case for its
		// id; playVideo replaces that listener when a video path is set.
		linearLayoutVideo.setOnClickListener(this);
		videoView = (VideoView) findViewById(R.id.play_videoView);
		// playVideo must run after the row listeners are set, because it overrides the video row's
		// listener.
		playVideo();
		permissionAuthor();
	}
	
	private void permissionAuthor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//runtime permissions from API 23 on
			int checkLocationPermission = 
					ContextCompat.checkSelfPermission(this,
					                                  Manifest.permission.ACCESS_COARSE_LOCATION);
			if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {//if don't permission authory
				// Request code 1 identifies this request in the permission result callback.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						1);
			}
		}
	}
	/**
	 *play video
	 */
	public void playVideo()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// An empty path shows a toast and leaves the video row without an action.
		if (uri=="") {
			Toast.makeText(MainActivity.this, R.string.no_video_path,Toast.LENGTH_LONG).show();
		}else {
			videoView.setVideoURI(Uri.parse(uri));
			videoView.start();
			// Once prepared, the player is started again and set to loop, so a single load keeps
			// repeating.
			videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					mp.setLooping(true);//play loop
				}
			});
			// If playback still completes, the same path is reloaded and restarted as a second way
			// of keeping the video running.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.setVideoURI(Uri.parse(uri));
			        videoView.start();
				}
			});
			linearLayoutVideo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityWithAnim(MJVideoViewActivity.class);	
				}
			});
		}
	}
	/**
	 * Required by the implemented interface; the VideoView uses the anonymous listener above
	 * instead, so this does nothing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_add:
			startActivityWithAnim(MJDeviceViewActivity.class);
			break;
		case R.id.imageView_manage:
			// Managing timers needs a device link; without one the user is sent to the device
			// screen to connect first.
			if (ExitApplication.getInstance().getConnected()) {
				startActivityWithAnim(MJTimerManagerViewActivity.class);
			}else {
				startActivityWithAnim(MJDeviceViewActivity.class);
			}
			
			break;
		case R.id.imageView_help:
			startActivityWithAnim(MJHelpViewActivity.class);
			break;
		case R.id.imageView_gouwu:
			startActivityWithAnim(MJShoppingViewActivity.class);
			break;
		default:
			break;
		}
	}
	/**
	 * Wraps the class in an explicit Intent and hands it to the Intent overload.
	 */
	public void startActivityWithAnim(Class<?> tag) {
		Intent i = new Intent(MainActivity.this, tag);
		startActivityWithAnim(i);
	}
	
	public void startActivityWithAnim(Intent intent) {
		startActivity(intent);
		// Called directly after startActivity so that this transition uses the two slide
		// animations instead of the default one.
		overridePendingTransition(R.anim.slide_in_from_right,
		        R.anim.slide_out_from_left);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Each back press builds a new dialog and stores it in mDialog, which the cancel
			// listener then dismisses.
			View exitView = View.inflate(this, R.layout.mjexitapp, null);
			Button cancel = (Button) exitView.findViewById(R.id.cancel_btn_1);
			Button sure = (Button) exitView.findViewById(R.id.sure_btn_1);
			mDialog= new MyDialog(this, 0,
					0, exitView, R.style.dialog);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExitApplication.getInstance().exit();
					}
				});
			mDialog.setContentView(exitView);
			mDialog.show();
			break;
		default:
			break;
		}
		// Returns false for every key, back included.
		return false;
	}
	}
