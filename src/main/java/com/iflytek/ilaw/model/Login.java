/*
 * Login reply whose data carries the session id, test count, grade, school and class names, and
 * the user info.
 */
package com.iflytek.ilaw.model;

public class Login extends BaseResponse {
	public SessionId data;
 
	public class SessionId { 
		public String sessionId;
		public int testCount;
		public String grade;
		public String schoolName;
		public String className;
		public UserInfoModel user;
	}
}
