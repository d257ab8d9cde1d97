package com.welvator.bean;

/** The newer version offered by GetAPPVersion and where to download it. */
public class Update_Value {

	public String Version;

	public String Url;
}
