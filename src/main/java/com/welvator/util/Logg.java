/*
 * Forwards error-level messages to Android's Log under the caller's tag.
 */
package com.welvator.util;

import android.util.Log;

public class Logg {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
