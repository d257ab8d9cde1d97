package com.welvator.net;

/** What a GeneralGetTask reports to its screen, on the main thread. */
public interface TaskCallBack {

	void onPre();

	/** result : the parsed answer, or null with msg telling why the request failed */
	void onPost(Object result, String msg);

	void onCancel();
}
