package com.welvator.net;

public class NetConst {

	/** ServerIP : the app's main server (enterprise list, version check), on this machine */
	public static String ServerIP = "http://127.0.0.1:8088/";
}
