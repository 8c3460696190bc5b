/*
 * Reply envelope whose data holds both the organisation record and the user info.
 */
package com.iflytek.ilaw.model;

public class ResponseOrg extends BaseResponse{

	public Data data;
	
	public class Data{
		public OrgDataModel org;
		public UserInfoModel user;
	}
}
