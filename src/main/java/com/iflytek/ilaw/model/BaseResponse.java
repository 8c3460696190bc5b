/*
 * Reply envelope: BaseClient checks status against SUCCESS, ignoring case, and reports message
 * when it is not.
 */
package com.iflytek.ilaw.model;

public class BaseResponse extends BaseModel {
	public String status;
	public String message;
}
