/*
 * Data holder for one exam result: a paper id, a creation time as text and three int values.
 */
package com.iflytek.ilaw.model;

public class ExamResult extends BaseModel {
	public String testpageId;
	public String createTime;
	public int testNum;
	public int testScore;
	public int testType;
}
