/*
 * Holds the version-check answer: state, message and the offered version.
 */
package com.welvator.bean;

/** Answer of GetAPPVersion. */
public class Update_Result {

	public String State;

	public String Message;

	public Update_Value Value;
}
