/*
 * Data holder for a task record: string ids, int counters, contact strings and several long
 * fields. content and result are typed Object, so their shape depends on what fills them.
 */
package com.iflytek.ilaw.model;

public class BaseTask extends BaseModel {
	public String id;
	public String taskId;
	public String areaId;
	public String name;
	public int degree;
	public int status;
	public long childtime;
	public long checktime;
	public long datetime;
	public long enddate;
	public long acttime;
	public int fcount;
	public int acount;
	public String range;
	public String uname;
	public String mobile;
	public String phone;
	public int year;

	public Object content;
	public Object result;
}
