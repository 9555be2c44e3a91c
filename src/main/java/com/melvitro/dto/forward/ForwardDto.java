/*
 * Defines the forwarding-queue row for DtoBase: twelve descriptors, index constants that address
 * them, and setters that write through setDtoValueFast. One static counter, shared by every caller
 * in the class, supplies distinct creation times.
 */
package com.melvitro.dto.forward;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** An HL7 message queued for forwarding (data file = the MLLP framed message). */
public class ForwardDto extends DtoBase {

	public static final int DICT = 11;
	public static final int Pk = 0, ForwardGroup = 1, OrderStatus = 2, ForwardType = 3, CreationNode = 4;
	public static final int CreationDateTime = 5, Retry = 6, ServiceCfgName = 7, Destination = 8, Called = 9;
	public static final int Calling = 10, DataFile = 11;

	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("FW_", "Pk//K", "ForwardGroup", "OrderStatus", "ForwardType",
			"CreationNode", "CreationDateTime//L", "Retry//I", "ServiceCfgName", "Destination", "Called", "Calling",
			"DataFile//X");

	private static long lastCreationTime = 0;

	public ForwardDto() {
		super(DICT, FIELDS);
	}

	/** The current time in milliseconds, made unique and increasing (it orders the queue). */
	public static synchronized long getNextCreationTimeMillis() {
		// Uses the clock unless it has not passed the last value. Two calls in millisecond 1000
		// give 1000, then 1001. A clock set back to 990 still gets the last value plus one. The
		// method is synchronized, so concurrent callers never receive the same value.
		lastCreationTime = Math.max(System.currentTimeMillis(), lastCreationTime + 1);
		return lastCreationTime;
	}

	public String getForwardGroup() { return get(ForwardGroup); }
	public void setForwardGroup(String v) { setDtoValueFast(ForwardGroup, v); }
	public void setOrderStatus(String v) { setDtoValueFast(OrderStatus, v); }
	public void setForwardType(String v) { setDtoValueFast(ForwardType, v); }
	public void setCreationNode(String v) { setDtoValueFast(CreationNode, v); }
	public void setCreationDateTime(long v) { setDtoValueFast(CreationDateTime, v); }
	public void setRetry(int v) { setDtoValueFast(Retry, v); }
	public void setServiceCfgName(String v) { setDtoValueFast(ServiceCfgName, v); }
	public void setDestination(String v) { setDtoValueFast(Destination, v); }
	public void setCalled(String v) { setDtoValueFast(Called, v); }
	public void setCalling(String v) { setDtoValueFast(Calling, v); }
	public void setDataFile(byte[] v) { setDtoValueFast(DataFile, v); }
}
