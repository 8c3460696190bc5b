/*
 * Data holder with an int longTime and the host, code and ans strings.
 */
package com.iflytek.ilaw.model;

public class PaperModel extends BaseModel {

	public int longTime;
	public String host;
	public String code;
	public String ans;
}
