package com.welvator.util;

import com.welvator.bean.Account;
import com.welvator.bean.Server;

/** The session: the server logged in to and its account. */
public class Staticc {

	public static Server server;

	public static Account account;
}
