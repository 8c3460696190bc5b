/*
 * Reply envelope whose data field is a single UserInfoModel.
 */
package com.iflytek.ilaw.model;

public class ResponseUserInfo extends BaseResponse{

	public UserInfoModel data;
	
}
