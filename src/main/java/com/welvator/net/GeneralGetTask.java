/*
 * Runs one HTTP GET off the main thread and parses the JSON body into an instance of the given
 * class, reporting to a TaskCallBack. onPre fires before the request, and onPost gets the result
 * with msg. On success msg stays null. Each failure (a non-OK status, an exception while
 * connecting or reading, or a body that will not parse) returns null and leaves its own text in
 * msg. onCancel replaces onPost when the task is cancelled.
 */
package com.welvator.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * GETs serverIP + method + "?" + params (NetConst.ServerIP when serverIP is null) and parses the
 * JSON answer into the result class.
 */
public class GeneralGetTask extends AsyncTask<Void, Void, Object> {

	private Bundle params;

	private String serverIP;

	private String method;

	private Class result;

	private TaskCallBack callBack;

	private String msg;

	public GeneralGetTask(Context context, Bundle params, String serverIP, String method, Class result,
	        TaskCallBack callBack) {
		this.params = params;
		// The default is read at construction, so a later change to NetConst.ServerIP affects only
		// tasks built after it.
		this.serverIP = serverIP == null ? NetConst.ServerIP : serverIP;
		this.method = method;
		this.result = result;
		this.callBack = callBack;
	}

	@Override
	protected void onPreExecute() {
		callBack.onPre();
	}

	@Override
	protected Object doInBackground(Void... voids) {
		String body;
		try {
			StringBuilder url = new StringBuilder(serverIP + method + "?");
			if (params != null) {
				for (String key : params.keySet()) {
					String value = params.getString(key);
					url.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"))
					        .append('&');
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// Any status other than 200 fails before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				msg = "\u670d\u52a1\u5668\u51fa\u9519";
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			body = out.toString("UTF-8");
		} catch (Exception e) {
			msg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
			return null;
		}
		Object r;
		try {
			// A thrown parse error and a null parse both end as null with the same message.
			r = JSON.parseObject(body, result);
		} catch (Exception e) {
			r = null;
		}
		if (r == null) {
			msg = "\u65e0\u6cd5\u89e3\u6790\u670d\u52a1\u5668\u8fd4\u56de\u7684\u6570\u636e";
		}
		return r;
	}

	@Override
	protected void onPostExecute(Object r) {
		callBack.onPost(r, msg);
	}

	@Override
	protected void onCancelled() {
		callBack.onCancel();
	}
}
