/*
 * Plain data holder pairing an area id with its display name.
 */
package com.iflytek.ilaw.model;

public class Area {
	public String id;
	public String areaName;
}
