/*
 * Turns a decoded server response string into an UpdateInfo. obtain dispatches on the request
 * type, and only CHECK_VERSION is parsed. The JSON object is flattened into a string map, the
 * needupdate code picks the UpdateType, and the detail fields are copied only when an update is
 * needed. splitString is a separate helper that strips whitespace and splits on '|'.
 */
package com.iflytek.update.business.blc;

import android.text.TextUtils;

import com.iflytek.update.business.entity.UpdateInfo;
import com.iflytek.update.business.entity.UpdateType;
import com.iflytek.update.business.impl.TagName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ResultParser {

	static final String TAG = "ResultParser";

	/**
	 * Returns null for null or empty input, for any type other than CHECK_VERSION, and for text
	 * that is not a JSON object.
	 */
	static UpdateInfo obtain(int type, String result) {

		if (null == result || 0 >= result.length()) {
			return null;
		}

		switch (type) {
		case OperationType.CHECK_VERSION:
			return getVersionResult(result);
		default:
			break;
		}
		
		return null;
	}

	// 判断操作结果
	private static UpdateInfo getVersionResult(String result) {
		HashMap<String, String> respParam = Json2Hashmap(result);
		if (null == respParam) {
			return null;
		}

		UpdateInfo ret = new UpdateInfo();

		// A missing needupdate key maps to NoNeed, which leaves the other fields unset.
		ret.setUpdateType(getUpdateType(respParam.get(TagName.needupdate)));

		if(UpdateType.NoNeed != ret.getUpdateType()) {
			ret.setUpdateInfo(respParam.get(TagName.updateinfo));
			ret.setUpdateDetail(respParam.get(TagName.updatedetail));
			ret.setUpdateVersion(respParam.get(TagName.Version));
			ret.setDownloadUrl(respParam.get(TagName.downloadurl));
			ret.setUpdateVersionCode(respParam.get(TagName.VersionCode));
		}
		
		return ret;
	}


	private static HashMap<String, String> Json2Hashmap(String sResult) {
		if (TextUtils.isEmpty(sResult)) {
			return null;
		}

		HashMap<String, String> mapValues = new HashMap<String, String>();

		try {
			JSONObject json = new JSONObject(new JSONTokener(sResult));
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// Android's getString turns non-string values such as numbers or nested objects
				// into their string form.
				String value = json.getString(key);
				mapValues.put(key, value);
			}
		} catch (JSONException e) {
			// A parse failure at any point discards the whole map, so the caller gets null.
			mapValues = null;
		}

		return mapValues;
	}
	/**
	 * For example, "2" gives Force, while "0", "" or any unknown code gives NoNeed.
	 */
	private static UpdateType getUpdateType(String neddUpdate){
		if(neddUpdate == null){
			return UpdateType.NoNeed;
		}
		if(neddUpdate.equals("1")){
			return UpdateType.Recommend;
		}
		else if(neddUpdate.equals("2")){
			return UpdateType.Force;
		}
		else if(neddUpdate.equals("3")){
			return UpdateType.UpdateDirect;
		}
		else{
			return UpdateType.NoNeed;
		}
	}
	/**
	 * 提取结果字符串
	 * @param source	源字符串
	 * @return 去空和换行； 替换自定义分隔符为系统分隔符 的结果 
	 */
	public static ArrayList<String> splitString(String source) {
		if(source == null || source.length() == 0) {
			return null;
		}
		
		ArrayList<String> result = null;
		try {
			// The pattern removes all whitespace, including inside items, so "a b | c" yields
			// ["ab", "c"].
			String regEx="\\s*|\t|\r|\n";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(source);
			String after = m.replaceAll("");
			
			// split drops trailing empty strings: "a|b|" gives two items.
			result = new ArrayList<String>(Arrays.asList(after.split("\\|")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
