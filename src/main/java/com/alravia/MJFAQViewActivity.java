/*
 * Shows the FAQ layout and closes it when its back image is tapped, returning to whichever screen
 * lies beneath it on the back stack.
 */
package com.alravia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.alravia.view.ExitApplication;

public class MJFAQViewActivity extends Activity implements OnClickListener {
    private ImageView help_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mjfaqview);
        // 将当前页面加遍历入集合
        ExitApplication.getInstance().addActivity(this);

        help_left = (ImageView) this.findViewById(R.id.help_left_faq);
        help_left.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back image has a listener, so every other id falls to default and does nothing.
        switch (v.getId()) {
        case R.id.help_left_faq:
            this.finish();
            break;

        default:
            break;
        }

    }

}
