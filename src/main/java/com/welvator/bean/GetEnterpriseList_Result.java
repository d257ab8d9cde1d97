/*
 * Holds the enterprise-list answer: state, message and server list.
 */
package com.welvator.bean;

import java.util.List;

/** Answer of GetEnterpriseList. */
public class GetEnterpriseList_Result {

	public String State;

	public String Message;

	public List<Server> Value;
}
