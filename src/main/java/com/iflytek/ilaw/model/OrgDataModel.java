/*
 * Organisation record with ids, a parent id, left and right long values, and create and update
 * values. Unlike most models here, it does not extend BaseModel.
 */
package com.iflytek.ilaw.model;

public class OrgDataModel {

	public String id;
	public String name;
	public Object remark;
	public String orgCode;
	public String pid;
	public String serverId;
	public long left;
	public long right;
	public long createTime;
	public long updateTime;
	public long updaterId;
	public long creatorId;
}
