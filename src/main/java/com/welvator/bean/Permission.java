package com.welvator.bean;

/** One permission of an account: menu code, type ("1" opens a web page) and page address. */
public class Permission {

	public String Code;

	public String TypeId;

	public String AppAddress;
}
