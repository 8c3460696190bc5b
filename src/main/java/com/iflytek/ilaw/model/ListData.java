package com.iflytek.ilaw.model;

public class ListData extends BaseModel {
	public String id;
	public String text;

	public ListData(){}
	
	public ListData(String id, String text){
		this.id = id;
		this.text = text;
	}
}
