package com.iflytek.update.business.listener;

import com.iflytek.update.business.entity.UpdateInfo;

/**
 * Receives the result of an update query together with its task id and request type.
 */
public interface UpdateListener {

	// 查询更新结果
	public void onResult(int errorCode, UpdateInfo info, long taskId, int type);
}
