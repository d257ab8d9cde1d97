/*
 * Stand-in for com.jit.lib.SmartImageView, an image view library that no registry serves.
 * Only the members the app calls: an ImageView that shows a picture downloaded from a URL.
 */
package com.jit.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Downloads and decodes url off the main thread, shows it, then tells listener. */
	public void setImageUrl(String url, final SmartImageTask.OnCompleteListener listener) {
		new Thread(new SmartImageTask(url, new SmartImageTask.OnCompleteListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				setImageBitmap(bitmap);
				if (listener != null) {
					listener.onSuccess(bitmap);
				}
			}

			@Override
			public void onFail() {
				if (listener != null) {
					listener.onFail();
				}
			}
		})).start();
	}
}
