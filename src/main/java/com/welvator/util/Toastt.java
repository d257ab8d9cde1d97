package com.welvator.util;

import android.content.Context;
import android.widget.Toast;

/** One reused short toast, so a new message replaces the one on screen. */
public class Toastt {

	private static Toast toast;

	public static void shortToast(Context context, String msg) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	public static void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
