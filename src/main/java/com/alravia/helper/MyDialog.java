package com.alravia.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog in the given style that shows the given view; the style sets its size.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int width, int height, View layout, int style) {
		super(context, style);
		setContentView(layout);
	}
}
