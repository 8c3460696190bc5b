/*
 * Error codes for the download feature's HTTP requests and file handling, shared as int constants
 * that callers compare against the codes passed to onError.
 */
package com.iflytek.update.http.interfaces;

/**
 * <p>
 * Title: HttpErrorCode.java
 * </p>
 * <p>
 * Description: 网络异常错误码定义
 * </p>
 */

public interface HttpErrorCode {
	int OK = 0;

	int UNKNOWN = -1;

	int REQUEST_PARAM_ERROR = -2;

	/**
	 * The codes from BAD_REQUEST to HTTP_REDIRECT_OVERFLOW cover request and network failures, and
	 * the 8018xx codes below cover storage and file failures.
	 */
	int BAD_REQUEST = 801701;

	int NETWORK_EXCEPTION = 801702;

	int HTTP_DATA_ERROR = 801703;

	int DUPLICATE_REQUEST = 801704;

	int HTTP_REDIRECT_OVERFLOW = 801705;

	int SD_NOT_READY = 801801;

	int SPACE_NOT_ENOUGH = 801802;

	int SD_READ_ONLY = 801803;

	int FILE_NAME_INVALID = 801811;

	int FILE_NOT_FOUND = 801812;

	int FILE_IS_EMPTY = 801813;

	int FILE_READ_EXCEPTION = 801814;

	int FILE_WRITE_EXCEPTION = 801815;

	int FILE_CREATE_FAILED = 801816;

}
