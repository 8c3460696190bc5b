/*
 * Paging counters for a list reply: current page, total pages, page size and total item count.
 */
package com.iflytek.ilaw.model;

public class PageBeanModel extends BaseModel {
	public int curPage;
	public int totalPage;
	public int pageSize;
	public int totalCount;
}
