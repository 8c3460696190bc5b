/*
 * Holds app settings, registration records and the latest camera shot for two lazily built
 * instances, one from getConfig and one from getRegConfig. Both instances share the static
 * settings and screen sizes. Building either one loads the properties file from external storage
 * into those static fields, creates the log and picture folders, and measures a landscape content
 * area. Camera code uses that area to pick a preview size and a surface size. Registration entries
 * are kept as one JSON object in reg.log. A captured JPEG goes in through setCacheByte and comes
 * back out, scaled, from getImageBitmap or getImageData.
 */
package com.iflytek.ilaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//配置文件的读取和存储单例类
//新加功能：
//当前获取到的摄像头图片
//当前使用的摄像头
//传递注册、登录等操作
//传递跳过登录操作标识
public class Config {
	private static final String TAG="Config";
	public static final boolean ISTOAST = false;  // 调试提示开关
	/**
	 * Static, so it is shared by both instances; it is computed once on the first
	 * getFitSurfaceSize(previewSize) call and kept for the life of the process.
	 */
	private static Point fitSurfaceSize;
	/**
	 * Landscape size of the usable screen: x is the long side minus the status bar height, y is
	 * the short side. Every constructor call sets it again, and the size-fitting methods read it,
	 * so it stays null until some instance has been built.
	 */
	private static Point contentSize;	
	public static final String MPRE_NAME = "facerecognition";
	public static final String FILE_SEPARATOR = File.separator;
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Relative to SD_PATH. LOG_PATH and PIC_FILE are built from it when the class loads, so giving
	 * it a new value later does not move them.
	 */
	public static String SAVE_FILE_PATH = "msc/MixedVerification";	
	public static String LOG_PATH = SAVE_FILE_PATH+File.separator+"log";	
	public static String PIC_FILE = SAVE_FILE_PATH+File.separator+"pic";
	public static String REG_FILE = "reg.log";
	public static String MSC_FILE = "msc";
	public static String CONFIG_FILE = "config.properties";
	
	/**
	 * These four defaults hold until loadConfig finds the properties file; that method then
	 * overwrites them, and any key missing from the file gets loadConfig's own fallback.
	 */
	public static String filterAudioTime = "80";
	public static boolean saveAudio = false;
	public static boolean savePicture = false;
	public static int JPEGQuality = 100;
	
	public static final String USER_NAME = "userName";
	public static final String CAMERA_SHOT_ID = "camera_shot_id";
	public static final String OPERATION_TYPE = "operation_type";
	public static enum OPERATION {REGISTER,LOGIN,PK_FRIEND,PK_STAR,PK_RANDOM};  // 操作类型，其他类直接引用
	public static final String PSET = "pset";
	public static final String SST = "sst";
	public static final String SKIP = "skip";
	public static final String RECOFNITION_RESULT = "recognition_result";
	public static final String RECOGNITION_ARRAY = "array";
	public static final String RECOGNITION_USER = "user";
	public static final String RECOGNITION_GID = "gid";
	
	public static final String RECOGNITION_SCORE = "score";
	public static final String RST_SUCCESS = "success";
	public static final String RST_FAILED = "failure";
		
	public static final String GID = "gid";
	public static final String LONG_CLICK = "longclick";	
	public static final String PIC_TAG = "istag";
	public static final String SERVRAL_URL = "http://demo.example/src.htm";
	public static final String ERROR_CODE = "errorcode";
	public static final String REGISTER_SHOT = "registerShot";
	public static final String LONG_CLICK_TAG = "long_click_tag";
	public static final String PICTURE_PICK_TAG = "pic_pick";
	
	private static final String KEY_FILTER_AUIDO_TIME = "FilterAudioTime";
	private static final String KEY_SAVE_AUDIO = "SaveAudio";
	private static final String KEY_SAVE_PIC = "SavePicture";
	private static final String KEY_JPEG_QUALITY = "JPEGQuality";
	
	/**
	 * The two singletons are separate objects, so each has its own image and data cache while
	 * reading the same preferences file and static settings.
	 */
	private static Config config = null;
	private static Config configReg = null;
	private SharedPreferences mPreferences;
	private boolean isInitialized = false;
	
	
	private Context mContext = null;
	//拍摄（登陆、注册）照片缓存
	private Bitmap cacheImage = null;
	//数据缓存
	public byte[] cacheData = null;
	private String mLogPath = null;
	private String mPicPath = null;
	
	/**
	 * Only the first caller's context is stored; contexts passed on later calls are ignored.
	 */
	public static Config getConfig(Context context){
		if(config == null)
			config = new Config(context);
		return config;
	}
	public static Config getRegConfig(Context context){
		if(configReg == null)
			configReg = new Config(context);
		return configReg;
	}

	/**
	 * A new object always starts with isInitialized false, so every construction runs initConfig
	 * and refreshes the static settings and contentSize.
	 */
	private Config(Context context) {
		mContext = context;
		if(!isInitialized){
			initConfig();
			isInitialized = true;
		}
	}
	
	/**
	 * Both branches of the check below pick the larger of the two ratios, so the preview is scaled
	 * down until it fits inside the parent. Example: parent 1920x1080 and preview 640x480 give prW
	 * 0.333 and prH 0.444; dividing by 0.444 yields 1440x1080. Sizes are first put in landscape
	 * order, so orientation does not matter.
	 */
	public static Point getFitSize(Point parentViewSize, Camera.Size previewSize){
		int pw= Math.max(parentViewSize.x,parentViewSize.y);
		int ph= Math.min(parentViewSize.x,parentViewSize.y);
		int cw = Math.max(previewSize.width,previewSize.height);
		int ch = Math.min(previewSize.width,previewSize.height);
		float prW = cw/(float)pw;
		float prH = ch/(float)ph;
		float scaled = prW;
		//按宽高缩放比中较大者等比例缩放
		if(prH>1)
			scaled = prH>prW?prH:prW;
		else
			scaled = prH>prW?prH:prW;
		
		Point fitSize= new Point();
		fitSize.x=(int) (cw/scaled);
		fitSize.y=(int) (ch/scaled);
		
		return fitSize;		
	}
	
	/**
	 * Manhattan distance, in pixels, between a fitted size and the static contentSize, which must
	 * already be set.
	 */
	private int getFitSizeDiff(Point fitSize){		
		return Math.abs(fitSize.x-contentSize.x)+Math.abs(fitSize.y-contentSize.y);			
	}
	
	/**
	 * Snaps each side to the content size when the total difference is under 5% of that side. The
	 * y check reuses the diff after x may have changed. Example: content 1800x1080 and fit
	 * 1760x1080 give a diff of 40; 40/1800 is about 0.022, so x becomes 1800, and the diff is then
	 * 0.
	 */
	private void adjustFitSize(Point fitSize){
		if(getFitSizeDiff(fitSize)/(float)contentSize.x<0.05){
			fitSize.x=contentSize.x;
		}
		if(getFitSizeDiff(fitSize)/(float)contentSize.y<0.05){
			fitSize.y=contentSize.y;
		}
	}
	
	/**
	 * Sorts the caller's list in place and returns its head, so an empty list throws. Sizes with
	 * an area of at least 300*1024 pixels (640x480 just qualifies) sort ahead of smaller ones.
	 * Among large sizes, the one whose fitted size is closest to contentSize comes first; small
	 * sizes compare as equal to each other.
	 */
	public Camera.Size getFitPreviewSize(List<Camera.Size> supportedSizes){
		Collections.sort(supportedSizes, new Comparator<Camera.Size>(){
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				int res = -1;
				int areaL= lhs.width*lhs.height;
				int areaR= rhs.width*rhs.height;
				int diffL=getFitSizeDiff(getFitSize(contentSize, lhs));
				int diffR=getFitSizeDiff(getFitSize(contentSize, rhs));
				
				if(areaL>=300*1024&&areaR>=300*1024){
					res=diffL<diffR?-1:(diffL>diffR?1:0);
				}else{
					if(areaL<300*1024)
						res=areaR<300*1024?0:1;
					else
						res=-1;					
				}
				return res;
			}		
		});
		return supportedSizes.get(0);
	}
	
	/**
	 * Returns null until the overload below has run once.
	 */
	public Point getFitSurfaceSize(){
		return fitSurfaceSize;
	}
	
	/**
	 * The fitted size is computed only on the first call, so later previewSize arguments are
	 * ignored. The adjustment is still applied on each call, to the same shared Point.
	 */
	public Point getFitSurfaceSize(Camera.Size previewSize){
		if(fitSurfaceSize==null)
		fitSurfaceSize=getFitSize(contentSize, previewSize);
		adjustFitSize(fitSurfaceSize);
		return fitSurfaceSize;
	}
	
	public Point getContentSize(){
		return contentSize;
	}
	
	/**
	 * loadConfig runs first so that values from the file are in place before the folders are
	 * created and the screen is measured.
	 */
	private void initConfig(){		
		loadConfig();		
		mPreferences = mContext.getSharedPreferences(MPRE_NAME, Context.MODE_PRIVATE);
		mLogPath = SD_PATH + FILE_SEPARATOR + LOG_PATH + FILE_SEPARATOR;
		mPicPath = SD_PATH + FILE_SEPARATOR + PIC_FILE + FILE_SEPARATOR;
		createDir(mLogPath);
		createDir(mPicPath);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		DisplayMetrics dm= new DisplayMetrics();		
		wm.getDefaultDisplay().getMetrics(dm);
		int statusHeight = getStatusBarHeight();
		int sh = dm.heightPixels;
		int sw = dm.widthPixels;
		
		// Swaps the sides so that sw is always the longer one, whatever the current orientation.
		if(sw<sh){
			int temp=sw;
			sw= sh;
			sh= temp;
		}
		
		// The status bar height is taken off the long side.
		contentSize = new Point(sw-statusHeight,sh);
	}
	
	//获取通知栏高度
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int resId = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = mContext.getResources().getDimensionPixelSize(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}
	
	//读取配置文件
	private void loadConfig(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + SAVE_FILE_PATH + File.separator + CONFIG_FILE;
		File file = new File(path);
		if (file.exists()) {
			Properties pro = new Properties();
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					pro.load(in);
				} finally {
					in.close();
				}
				filterAudioTime = pro.getProperty(KEY_FILTER_AUIDO_TIME, "0");
				saveAudio = Boolean.parseBoolean(pro.getProperty(KEY_SAVE_AUDIO, "false"));
				savePicture = Boolean.parseBoolean(pro.getProperty(KEY_SAVE_PIC, "false"));
				JPEGQuality = Integer.parseInt(pro.getProperty(KEY_JPEG_QUALITY, "100"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}		
	}
	//注册信息写入文件
	public boolean writeData(String key, String value, boolean rawPic){		
		String regfileValue = FileUtil.readDataStr(mLogPath+REG_FILE);
		JSONObject regJson = null; 
		JSONArray refInfoArray = new JSONArray();
		if(!TextUtils.isEmpty(regfileValue)){
			try {
				regJson = new JSONObject(regfileValue);
				JSONArray regArray = regJson.getJSONArray(RECOGNITION_ARRAY);
				for(int j = 0;j<regArray.length();j++){
					if(!regArray.getJSONObject(j).getString(RECOGNITION_USER).equals(key))
						refInfoArray.put(regArray.get(j));
				}
				JSONObject regNew = new JSONObject();
				regNew.put(RECOGNITION_USER, key);
				regNew.put(RECOGNITION_GID, value);
				regNew.put(PIC_TAG, rawPic);
				refInfoArray.put(regNew);
				regJson.remove(RECOGNITION_ARRAY);
				regJson.put(RECOGNITION_ARRAY,refInfoArray);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}else{
			try {
				regJson = new JSONObject();
				JSONObject regToAdd = new JSONObject();
				regToAdd.put(RECOGNITION_USER, key);
				regToAdd.put(RECOGNITION_GID, value);
				regToAdd.put(PIC_TAG, rawPic);
				refInfoArray.put(regToAdd);
				regJson.put(RECOGNITION_ARRAY,refInfoArray);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		FileOutputStream out= null;
		try {
			out= new FileOutputStream(mLogPath+REG_FILE);
			out.write(regJson.toString().getBytes());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the first entry whose user matches, or null when the file is empty, cannot be parsed
	 * or has no match.
	 */
	public JSONObject getReginfo(String user){
		String registerInfo = FileUtil.readDataStr(mLogPath+REG_FILE);
		JSONObject regObj = null;
		if(TextUtils.isEmpty(registerInfo))
			return regObj;
		JSONObject jsonData;
		try {
			jsonData = new JSONObject(registerInfo);
			JSONArray regArray = jsonData.getJSONArray(RECOGNITION_ARRAY);
			for(int i=0;i<regArray.length();i++){
				JSONObject regObject = regArray.getJSONObject(i);
				if(regObject.getString(RECOGNITION_USER).equals(user)){
					regObj = regObject;
					return regObj;
				}
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		return regObj;
	}
	//创建文件夹
	private boolean createDir(String filePath){
		File dirFile =  new File(filePath);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		return true;
	}
	//音频缓存
	public byte[] getCacheData(){
		return cacheData;
	}
	//图片缓存（界面显示）
	public Bitmap getCacheMap(){
		return cacheImage;
	}
	//图片缓存（界面显示）
	public Bitmap getImageBitmap(int dstWidth, int dstHeight){
		if(cacheImage == null)
		return null;
		Bitmap newBitmap = null;
		Matrix matrix = new Matrix();
		
		int orgWidth = cacheImage.getWidth();
		int orgHeight = cacheImage.getHeight();
		float scaleWidth = orgWidth/(float)dstWidth;
		float scaleHeigth = orgHeight/(float)dstHeight;
		//等比例缩放保证完整显示图片
		float scale = scaleWidth >=scaleHeigth?scaleWidth: scaleHeigth;
		matrix.postScale(1/scale, 1/scale);
		
		
		newBitmap = Bitmap.createBitmap(cacheImage,0, 0, orgWidth, orgHeight, matrix,true);
				
		return newBitmap;		
	}
	
	/**
	 * Get a center square Bitmap which size specify by edgeLength param.
	 * Scale this bitmap to appropriate size. While keep the ratio of
	 * original width and height, scale the height or width to edgeLength 
	 * option.
	 */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {  
		// The input is returned unchanged unless both of its sides exceed edgeLength.
		if(null == bitmap || edgeLength <= 0) {  
			return null;  
		}  

		Bitmap result = bitmap;  
		int widthOrg = bitmap.getWidth();  
		int heightOrg = bitmap.getHeight();  

		if(widthOrg > edgeLength && heightOrg > edgeLength) {  
			//压缩到一个最小长度是edgeLength的bitmap
			int longerEdge = edgeLength * Math.max(widthOrg, heightOrg);  
			int shorterEdge = Math.min(widthOrg, heightOrg);  
			int scaledLongerEdge = longerEdge / shorterEdge;  
			int scaledWidth = Math.max(widthOrg, heightOrg) > widthOrg ? edgeLength : scaledLongerEdge ;  
			int scaledHeight = Math.max(widthOrg, heightOrg) > widthOrg ? scaledLongerEdge : edgeLength;   
			Bitmap scaledBitmap;  
			try{  
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);  
			}  
			catch(Exception e){  
				return null;  
			}  

			//从图中截取正中间的正方形部分。  
			int xTopLeft = (scaledWidth - edgeLength) / 2;  
			int yTopLeft = (scaledHeight - edgeLength) / 2;  

			try{  
				result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength);  
				// Only the intermediate bitmap is recycled; the caller's bitmap is left alone.
				scaledBitmap.recycle();  
			}  
			catch(Exception e){  
				return null;  
			}  
		}  

		return result;  
	}  
	
	//图片缓存（service使用）
	public byte[] getImageData(){
		byte[] imageByte = null;
		ByteArrayOutputStream outputStream = null;
		try {
			Matrix matrix = new Matrix();
			
			int orgWidth = cacheImage.getWidth();
			int orgHeight = cacheImage.getHeight();
			float scaleWidth = orgWidth/800f;
			float scaleHeigth = orgHeight/600f;
			//等比例缩放保证完整显示图片
			float scale = scaleWidth >=scaleHeigth?scaleWidth: scaleHeigth;
			matrix.postScale(1/scale, 1/scale);
			
			Bitmap newBitmap = Bitmap.createBitmap(cacheImage,0, 0, orgWidth, orgHeight, matrix,true);
			Log.d(TAG,"Image orgwidth:"+orgWidth+",scaleWidth:"+
					scaleWidth+",orgHeight:"+orgHeight+",scaleHeigth:"+scaleHeigth+",newWidth:"+cacheImage.getWidth()+",newHeight:"+cacheImage.getHeight());
			
			outputStream = new ByteArrayOutputStream(); 
			if(savePicture){
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				imageByte = outputStream.toByteArray();
				String timeStamp = String.valueOf(System.currentTimeMillis());
				FileUtil.savePicToLocal(mContext, timeStamp+"_origin", imageByte);
				
				outputStream.reset();
				newBitmap.compress(Bitmap.CompressFormat.JPEG, JPEGQuality, outputStream);
				imageByte = outputStream.toByteArray();
				FileUtil.savePicToLocal(mContext, timeStamp+"_quality_"+JPEGQuality, imageByte);
			}else{				
				newBitmap.compress(Bitmap.CompressFormat.JPEG, JPEGQuality, outputStream);
				imageByte = outputStream.toByteArray();	
	
			}
			// The scaled bitmap may be the cache itself, and the cache must survive this call.
			if(newBitmap != cacheImage)
				recycleBitmap(newBitmap);
		} catch (Exception e) {
			e.printStackTrace();
			imageByte = null;
		}finally{
			try {
				if(outputStream != null)
				outputStream.close();
			} catch (Exception e) {						
			}
		}
		return imageByte;		
	}
	
	//设置音频缓存
	public void setCacheByte(byte[] result){
		this.cacheData = result;
	}
	//设置图片缓存
	public void setCacheByte(byte[] result, int cameraId,Context context){
		try {
			if(result != null)
				cacheData = result;
			Bitmap temp = byte2Bitmap();
			
			Matrix matrix = new Matrix();
			
			if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
				//前摄
				matrix.setRotate(-CameraUtil.getPreviewDegree((Activity) context));
				matrix.postScale(-1, 1);			
			}else{
				//后摄
				matrix.setRotate(CameraUtil.getPreviewDegree((Activity) context));			
			}
			recycleMemBitmap();
			cacheImage = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
			// 旋转为0时createBitmap返回原图，不能回收
			if(cacheImage != temp)
				recycleBitmap(temp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//注册图片缓存byte数组转化为缓存图片
	private Bitmap byte2Bitmap() {
		Bitmap temp = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			temp = BitmapFactory.decodeByteArray(cacheData, 0, cacheData.length,options);
		} catch (Exception e) {
			temp = null;
		}
		
		return temp;
	}
	
	private void recycleBitmap(Bitmap bitmap){
		if (bitmap != null && !bitmap.isRecycled()) { 
			bitmap.recycle(); 
		}
	}
	/**
	 * Clears the reference as well, so later reads see null instead of a recycled bitmap; the gc
	 * call is only a hint.
	 */
	private void recycleMemBitmap(){
		recycleBitmap(cacheImage);		
		cacheImage = null;
		System.gc();
	}
	
	//SharedPreferences读写
	public void putStringValue(String key,String value){
		// commit writes synchronously on the calling thread.
		SharedPreferences.Editor edit = mPreferences.edit();		
		edit.putString(key,value);
		edit.commit();
	}
	public void putIntValue(String key,int value){
		SharedPreferences.Editor edit = mPreferences.edit();		
		edit.putInt(key,value);
		edit.commit();
	}
	/**
	 * When the key is absent the getters return "示例" and 1, not null or 0.
	 */
	public String getStringValue(String key){
		return mPreferences.getString(key, "示例");
	}
	public int getIntValue(String key){
		return mPreferences.getInt(key, 1);
	}
}
