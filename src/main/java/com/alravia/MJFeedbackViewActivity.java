/*
 * Shows the feedback layout and finishes when its back image is tapped; unlike the FAQ screen, it
 * does not hand itself to ExitApplication.
 */
package com.alravia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

public class MJFeedbackViewActivity extends Activity implements OnClickListener {
	private ImageView feedbackImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjfeedbackview);

		feedbackImg = (ImageView) this.findViewById(R.id.help_left_feedback);
		feedbackImg.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_left_feedback:
			this.finish();
			break;

		default:
			break;
		}

	}

}
