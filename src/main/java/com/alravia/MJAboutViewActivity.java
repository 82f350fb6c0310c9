/*
 * Shows the about screen from the mjaboutview layout and registers the activity as its own click
 * listener, so tapping the help_left_about image closes the screen.
 */
package com.alravia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class MJAboutViewActivity extends Activity implements View.OnClickListener {
    private ImageView helpLeft;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mjaboutview);
        helpLeft = (ImageView)findViewById(R.id.help_left_about);
        helpLeft.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.help_left_about:
                // Ending the activity returns to whatever screen started it.
                finish();
                break;
        }
    }
}
