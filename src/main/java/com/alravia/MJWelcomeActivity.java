package com.alravia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * wellcome transitions
 *
 */
public class MJWelcomeActivity extends Activity {
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjwelcome);
		// After 3000 ms opens MainActivity and finishes, so back never returns to this screen.
		// Leaving before then cancels it in onDestroy.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent=new Intent(MJWelcomeActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
