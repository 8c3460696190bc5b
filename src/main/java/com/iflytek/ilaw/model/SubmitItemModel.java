/*
 * Data holder for a submitted item: id, name and an int value.
 */
package com.iflytek.ilaw.model;

public class SubmitItemModel extends BaseModel {
	public String id;
	public String name;
	public int value;
}
