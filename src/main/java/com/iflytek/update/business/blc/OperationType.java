/*
 * Integer codes for request types; CHECK_VERSION is the code ResultParser parses.
 */
package com.iflytek.update.business.blc;

public interface OperationType {
	public static final int UNDEFINE = 0x00;
	public static final int GET_CONFIG = 0x01;
	public static final int CHECK_VERSION = 0x04;
}
