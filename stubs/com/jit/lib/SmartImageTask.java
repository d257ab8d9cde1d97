/*
 * Stand-in for com.jit.lib.SmartImageTask, part of an image view library that no registry serves:
 * downloads and decodes one picture, and reports on the main thread.
 */
package com.jit.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SmartImageTask implements Runnable {

	public interface OnCompleteListener {
		void onSuccess(Bitmap bitmap);

		void onFail();
	}

	private final String url;

	private final OnCompleteListener listener;

	public SmartImageTask(String url, OnCompleteListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			bitmap = null;
		}
		final Bitmap result = bitmap;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result != null) {
					listener.onSuccess(result);
				} else {
					listener.onFail();
				}
			}
		});
	}
}
