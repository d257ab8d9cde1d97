package com.welvator.bean;

/** An enterprise server the user can log in to. */
public class Server {

	public String ServerIP;

	public String ServerName;
}
