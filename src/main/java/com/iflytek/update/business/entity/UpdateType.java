package com.iflytek.update.business.entity;

/**
 * 更新类型枚举类
 *
 */
public enum UpdateType {
	/** 版本已经是最新版本不需要更新 */
	NoNeed,
	/** 当前版本为低版本，建议更新 */
	Recommend,
	/** 当前版本为低版本，强制更新 */
	Force, 
	
	/** 直接更新 */
	UpdateDirect;
}
