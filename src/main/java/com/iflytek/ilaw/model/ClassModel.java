/*
 * Data holder for a class record: id, name, grade and the id of its school.
 */
package com.iflytek.ilaw.model;

public class ClassModel extends BaseModel {
	public String id;
	public String className;
	public String grade;
	public String schoolId;
}
