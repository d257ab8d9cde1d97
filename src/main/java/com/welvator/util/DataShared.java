package com.welvator.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Strings kept in the app's SharedPreferences, so they outlive the process. */
public class DataShared {

	private SharedPreferences sp;

	public DataShared(Context context) {
		sp = context.getSharedPreferences("welvator", Context.MODE_PRIVATE);
	}

	/** The stored value, or "" when none is stored. */
	public String readStr(String key) {
		return sp.getString(key, "");
	}

	public void writeStr(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
