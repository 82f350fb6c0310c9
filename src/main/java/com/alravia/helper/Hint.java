package com.alravia.helper;

import android.content.Context;
import android.widget.Toast;

public class Hint {

	/**
	 * Shows the string as a short toast.
	 */
	public static void showMsg(Context context, int stringId, double time) {
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}
}
