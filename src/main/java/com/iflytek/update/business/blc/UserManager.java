/*
 * Sends update-service requests and routes their replies to one UpdateListener. A request merges
 * the app's identity fields from AppConfig with per-call parameters into a JSON object under a
 * header key. It is then encoded with Encrypter and posted to the base URL. Each request stays in
 * a map by id until it completes, fails or is cancelled, and only requests still in the map are
 * reported, so cancelling suppresses late callbacks. Replies are decoded, parsed by ResultParser
 * and passed to the listener with the request id and type.
 */
package com.iflytek.update.business.blc;

import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.entity.UpdateInfo;
import com.iflytek.update.business.impl.ProtocolParams;
import com.iflytek.update.business.impl.TagName;
import com.iflytek.update.business.listener.UpdateListener;
import com.iflytek.update.http.factory.HttpRequestFactory;
import com.iflytek.update.http.interfaces.HttpErrorCode;
import com.iflytek.update.http.interfaces.HttpSimpleRequest;
import com.iflytek.update.http.listener.OnHttpRequestListener;
import com.iflytek.update.util.log.Logging;
import com.iflytek.update.util.system.Encrypter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager implements OnHttpRequestListener {

	public static final String KEY_HEADER = "header";
	
	private static final String REQUEST_CHARSET = "utf-8";

	/**
	 * Kept per pending request so the map can reach the request to cancel it.
	 */
	class UserManagerRequest {
		HttpSimpleRequest mRequest;
	}

	static final String TAG = "UserManager";

	private static UserManager mInstance = null;

	private UpdateListener mListener;

	/**
	 * Most recently started request; the no-argument cancel acts on this one only.
	 */
	private HttpSimpleRequest mCurrentRequest;
	/**
	 * Pending requests keyed by id; an entry is removed on result, error or cancel.
	 */
	private HashMap<Long, UserManagerRequest> mRequestList = new HashMap<Long, UserManagerRequest>();

	private AppConfig mAppConfig;
	private String mBaseUrl;

	/**
	 * If an instance already exists it is returned, and all three arguments are ignored.
	 */
	public static UserManager getManager(UpdateListener lis, AppConfig cfg,
			String url) {
		if (mInstance == null) {
			mInstance = new UserManager(lis, cfg, url);
		}
		return mInstance;
	}

	private UserManager(UpdateListener lis, AppConfig cfg, String url) {
		mListener = lis;
		mAppConfig = cfg;
		mBaseUrl = url;
	}

	/**
	 * Returns -1 without sending anything when no listener is set; otherwise returns the new
	 * request id.
	 */
	public long checkVersion(int auto) {
		if (mListener == null) {
			return -1;
		}
    	ProtocolParams params = new ProtocolParams();
    	params.addIntParam(TagName.isAuto, auto);
    	String reqest = packRequest(params);
        return startRequest(OperationType.CHECK_VERSION, reqest, null);
	}

	/**
	 * Removing the map entry makes onResult and onError ignore any callback that still arrives for
	 * this request.
	 */
	public void cancel() {
		if (mCurrentRequest != null) {
			UserManagerRequest request = mRequestList.get(mCurrentRequest
					.getId());
			if (request != null) {
				mRequestList.remove(mCurrentRequest.getId());
			}
			mCurrentRequest.cancel();
		}
	}

	public void cancel(long id) {
		UserManagerRequest request = mRequestList.get(id);
		if (request != null) {
			mRequestList.remove(id);
			request.mRequest.cancel();
		}
	}

	public void setListener(UpdateListener listener) {
		mListener = listener;
	}

	private void occurError(int error, long id, int type) {
		if (mListener != null) {
			mListener.onResult(error, null, id, type);
		}
	}

	private void hasResult(UpdateInfo result, long id, int type) {
		if (mListener != null) {
			mListener.onResult(HttpErrorCode.OK, result, id, type);
		}
	}

	/**
	 * Falls back to the platform default charset if UTF-8 is unavailable, then encodes the bytes
	 * with Encrypter.zip5xEncode.
	 */
	private byte[] encrypt(String content) {
		byte[] plain = null;
		try {
			plain = content.getBytes(REQUEST_CHARSET);
		} catch (UnsupportedEncodingException e) {
			plain = content.getBytes();
		}
		return Encrypter.zip5xEncode(plain);
	}

	private long startRequest(int type, String data, String cmd) {
		// The current time and the request type go to the factory; the id read back from the
		// request keys the pending map.
		mCurrentRequest = HttpRequestFactory.newSimpleRequestInstance(
				System.currentTimeMillis(), type, false, mAppConfig.mContext);
		long id = mCurrentRequest.getId();
		mCurrentRequest.setOnHttpRequestListener(this);

		// A non-null cmd is appended as a query parameter: "abc" gives the base URL plus
		// "?version=1&cmd=abc". checkVersion passes null, so only the version is added.
		String url = mBaseUrl + "?version=1";
		if (cmd != null) {
			url += "&cmd=" + cmd;
		}

		byte[] body = encrypt(data);

		UserManagerRequest request = new UserManagerRequest();
		request.mRequest = mCurrentRequest;
		// The entry is stored before post, so a callback that arrives during post still finds it.
		mRequestList.put(id, request);

		Logging.d(TAG, "post " + data);

		mCurrentRequest.post(url, body);
		return id;
	}

	private String packRequest(ProtocolParams params) {
		String sRequst = null;
		try {
			HashMap<String, String> hmTemp = new HashMap<String, String>();

			// Identity fields go in first, so a per-call parameter with the same name overwrites
			// them.
			hmTemp.put(TagName.Product, mAppConfig.mProductName);
			hmTemp.put(TagName.Appid, mAppConfig.getAppid());
			hmTemp.put(TagName.Caller, mAppConfig.getCaller());
			hmTemp.put(TagName.Version, mAppConfig.getVersion());
			hmTemp.put(TagName.VersionCode, mAppConfig.getVersionCode());
			hmTemp.put(TagName.Channelid, mAppConfig.mChannelId);
			hmTemp.put(TagName.Channelname, mAppConfig.mChannelName);
			
			ArrayList<ProtocolParams.ProtocolParam> lstParams = params.getParams();
			for(int iPos = 0; iPos < lstParams.size(); iPos++) {
				hmTemp.put(lstParams.get(iPos).Name, lstParams.get(iPos).Value);
			}

			JSONObject json = getJsonText(hmTemp, true);

			sRequst = json.toString();
			Logging.d(TAG, sRequst);
		} catch (Exception e) {
		}
		// Null when building the JSON throws.
		return sRequst;
	}
	/**
	 * With containHeader true the result is {"header": {all pairs}}; otherwise it is the flat
	 * object. For example, the map {isAuto=1} becomes {"header":{"isAuto":"1"}}.
	 */
	public JSONObject getJsonText(HashMap<String, String> hmParams, boolean containHeader)
	{
		JSONObject jsonOH = new JSONObject();
		JSONObject jsonOV = new JSONObject();
		
		Iterator<Map.Entry<String, String> > keyIter = hmParams.entrySet().iterator();
		
		try
		{
			while (keyIter.hasNext())
			{
				Map.Entry<String, String> entry = keyIter.next(); 
				jsonOV.put(entry.getKey(), entry.getValue());
			}
			
			jsonOH.put(KEY_HEADER, jsonOV);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return containHeader ? jsonOH : jsonOV;
	}

	@Override
	public void onResult(byte[] result, HttpSimpleRequest request) {
		// Unknown ids, from cancelled or already finished requests, are dropped without notifying
		// the listener.
		UserManagerRequest userRequest = mRequestList.get(request.getId());
		if (userRequest != null) {
			mRequestList.remove(request.getId());
			// An empty body is reported as HTTP_DATA_ERROR instead of being parsed.
			if (result == null || result.length == 0) {
				occurError(HttpErrorCode.HTTP_DATA_ERROR, request.getId(), request.getType());
			} else {
				byte[] real = Encrypter.zip5xDecode(result);
				String realResult = EncodingUtils.getString(real, REQUEST_CHARSET);
				Logging.d(TAG, "onResult " + realResult);
				// ResultParser can return null for text it cannot parse, and that null is still
				// reported with code OK.
				hasResult(ResultParser.obtain(request.getType(), realResult),
						request.getId(), request.getType());
			}
		}
	}

	@Override
	public void onError(int error, String info, HttpSimpleRequest request) {
		UserManagerRequest userRequest = mRequestList.get(request.getId());
		if (userRequest != null) {
			mRequestList.remove(request.getId());
			occurError(error, request.getId(), request.getType());
		}
		// Logged even when the request is no longer tracked.
		Logging.d(TAG, " onError " + error);
	}
}
