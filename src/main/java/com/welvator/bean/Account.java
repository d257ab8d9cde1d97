package com.welvator.bean;

import java.util.List;

/** The logged-in account: its picture and the permissions that fill the home tiles. */
public class Account {

	public String imgUrl;

	public List<Permission> UserPopedomList;
}
