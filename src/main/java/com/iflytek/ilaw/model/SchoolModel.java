/*
 * Data holder pairing a school id with its name.
 */
package com.iflytek.ilaw.model;

public class SchoolModel extends BaseModel {
	public String id;
	public String schoolName;
}
