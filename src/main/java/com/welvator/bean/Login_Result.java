package com.welvator.bean;

/** Answer of KDBLogin. */
public class Login_Result {

	public String State;

	public Account Value;
}
