package com.iflytek.update.download;

import java.io.Serializable;

/**
 *
 * 下载信息
 *
 */
public class DownloadInfo implements Serializable{

	/**
	 * 任务类型
	 */
	protected int mType;

	/**
	 * 编号
	 */
	protected long mId;

	/**
	 * 下载标题
	 */
	protected String mTitle;

	/**
	 * 下载地址
	 */
	protected String mUrl;

	/**
	 * mime 类型
	 */
	protected String mMimeType;

	/**
	 * 保存路径
	 */
	protected String mFilePath;

	/**
	 * 自定义路径
	 */
	protected String mSpecifiedPath;

	/**
	 * 状态
	 */
	protected int mStatus;

	/**
	 * 错误代码
	 */
	protected int mErrorCode;

	/**
	 * 文件总大小（byte）
	 */
	protected long mTotalBytes;

	/**
	 * 当前下载大小（byte）
	 */
	protected long mCurrentBytes;

	/**
	 * 可见性
	 */
	protected boolean mVisibility;

	/**
	 * etag
	 */
	protected String mETag;

	/**
	 * 下载百分比
	 */
	protected int mPercent;

	/**
	 * 是否前景
	 */
	protected boolean mForeground;

	/**
	 * 重试次数
	 */
	protected int mRetryCnt;

	/**
	 * range
	 */
	protected boolean mRange;

	/**
	 * cover
	 */
	protected boolean mCover;

	/**
	 * 是否删除数据库
	 */
	protected boolean mDeleteDB;

	/**
	 * 重定向的地址
	 */
	protected String mRedirectUrl;

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 2535052746043793746L;

	/**
	 * 是否进行查看
	 */
	protected boolean mViewFlag;

	/**
	 * Stays null unless it is set through the full constructor or setPostData. The
	 * serialVersionUID is fixed, so fields added later read as their defaults from older
	 * serialized data.
	 */
	protected byte[] mPostData = null;

	/**
	 * 构造函数
	 */
	public DownloadInfo(){
		super();
	}

	/**
	 * 构造函数
	 * @param id
	 * @param title
	 * @param url
	 * @param mimeType
	 * @param filePath
	 * @param status
	 * @param errorCode
	 * @param totalBytes
	 * @param currentBytes
	 * @param visibility
	 * @param eTag
	 */
	public DownloadInfo(long id, int type, String title, String url, String filePath, String specifiedPath, String mimeType,
			int status, int errorCode, long totalBytes, long currentBytes, boolean visibility,
			String eTag, int retryCnt, boolean foreground, boolean view, boolean range, boolean cover, boolean deleteDB, String redirectUrl, byte[] postData){

		// Parameter order is id, type, title, url, filePath, specifiedPath, mimeType, which
		// differs from the javadoc list; positional callers must follow the signature.
		super();

		mId 		  		= id;
		mType		  		= type;
		mTitle        		= title;
		mUrl          		= url;
		mFilePath     		= filePath;
		mSpecifiedPath		= specifiedPath;
		mMimeType     		= mimeType;
		mStatus       		= status;

		mTotalBytes   		= totalBytes;
		mCurrentBytes 		= currentBytes;
		mVisibility   		= visibility;

		mErrorCode 			= errorCode;
		mETag 				= eTag;
		mRange				= range;
		mCover				= cover;
		mDeleteDB			= deleteDB;
		mRetryCnt        	= retryCnt;
		mForeground			= foreground;
		mRedirectUrl 		= redirectUrl;
		mViewFlag			= view;
		mPostData			= postData;
	}

	/**
	 * 拷贝构造
	 * @param object
	 */
	public DownloadInfo(DownloadInfo object){

		// Copies every field except mPercent, which keeps the default 0; a null argument throws
		// NullPointerException.
		mId 		  		= object.getId();
		mType		  		= object.getType();
		mTitle        		= object.getTitle();
		mUrl          		= object.getUrl();
		mFilePath     		= object.getFilePath();
		mSpecifiedPath		= object.getSpecifiedPath();
		mMimeType     		= object.getMimeType();
		mStatus       		= object.getStatus();

		mTotalBytes   		= object.getTotleBytes();
		mCurrentBytes 		= object.getCurrentBytes();
		mVisibility   		= object.isVisibility();

		mErrorCode 			= object.getErrorCode();
		mETag 				= object.getETag();

		mForeground         = object.isForeground();
		mCover				= object.isCover();
		mRange				= object.isRange();
		mDeleteDB			= object.isDeleteDB();
		mRetryCnt        	= object.getRetryCnt();
		mRedirectUrl 		= object.getRedirectUrl();
		mViewFlag			= object.isView();
		mPostData			= object.getPostData();
	}

	/**
	 * 设置当前下载大小
	 * @param currentBytes
	 */
	public void setCurrentBytes(long currentBytes) {
		// No check against the total size is made here.
		this.mCurrentBytes = currentBytes;
	}

	/**
	 * 获取当前下载大小
	 * @return
	 */
	public long getCurrentBytes() {
		return mCurrentBytes;
	}

	/**
	 * 设置错误代码
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	/**
	 * 获取错误代码
	 * @return
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * 设置ETag
	 * @param eTag
	 */
	public void setETag(String eTag) {
		this.mETag = eTag;
	}

	/**
	 * 获取ETag
	 * @return
	 */
	public String getETag() {
		return mETag;
	}

	/**
	 * 设置保存路径
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	/**
	 * 获取保存路径
	 * @return
	 */
	public String getFilePath() {
		return mFilePath;
	}

	public String getSpecifiedPath() {
		return mSpecifiedPath;
	}

	public void setSpecifiedPath(String specifiedPath) {
		this.mSpecifiedPath = specifiedPath;
	}

	/**
	 * 设置任务ID
	 * @param id
	 */
	public void setId(long id) {
		this.mId = id;
	}

	/**
	 * 获取任务ID
	 * @return
	 */
	public long getId() {
		return mId;
	}

	/**
	 * 设置Mime类型
	 * @param mimeType
	 */
	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}

	/**
	 * 获取Mime类型
	 * @return
	 */
	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * 设置Range
	 * @param range
	 */
	public void setRange(boolean range) {
		mRange = range;
	}

	/**
	 * 获取Range
	 * @return
	 */
	public boolean isRange() {
		return mRange;
	}

	/**
	 * 设置Cover
	 * @param cover
	 */
	public void setCover(boolean cover) {
		mCover = cover;
	}

	/**
	 * 获取Cover
	 * @return
	 */
	public boolean isCover() {
		return mCover;
	}

	/**
	 * 设置重试次数
	 * @param retryCnt
	 */
	public void setRetryCnt(int retryCnt) {
		mRetryCnt = retryCnt;
	}

	/**
	 * 获取重试次数
	 * @return
	 */
	public int getRetryCnt() {
		return mRetryCnt;
	}

	/**
	 * 设置任务状态
	 * @param status
	 */
	public void setStatus(int status) {
		this.mStatus = status;
	}

	/**
	 * 获取任务状态
	 * @return
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * 设置文件总大小
	 * @param totleBytes
	 */
	public void setTotleBytes(long totleBytes) {
		this.mTotalBytes = totleBytes;
	}

	/**
	 * 获取文件总大小
	 * @return
	 */
	public long getTotleBytes() {
		return mTotalBytes;
	}

	/**
	 * 设置任务类型
	 * @param type
	 */
	public void setType(int type) {
		this.mType= type;
	}

	/**
	 * 获取任务类型
	 * @return
	 */
	public int getType() {
		return mType;
	}

	/**
	 * 设置任务URL
	 * @param url
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * 获取任务URL
	 * @return
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * 设置任务可见性
	 * @param visibility
	 */
	public void setVisibility(boolean visibility) {
		this.mVisibility = visibility;
	}

	/**
	 * 获取当前可见性
	 * @return
	 */
	public boolean isVisibility() {
		return mVisibility;
	}

	/**
	 * 设置任务名称
	 * @param title
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * 获取任务名称
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * 设置任务前景
	 * @param foreground
	 */
	public void setForeground(boolean foreground) {
		this.mForeground = foreground;
	}

	/**
	 * 获取任务前景
	 */
	public boolean isForeground() {
		return mForeground;
	}

	/**
	 * 设置是否删除数据库文件
	 * @param deleteDB
	 */
	public void setDeleteDB(boolean deleteDB) {
		this.mDeleteDB = deleteDB;
	}

	/**
	 * 获取是否删除数据库文件
	 */
	public boolean isDeleteDB() {
		return mDeleteDB;
	}

	/**
	 * 获取重定向的地址
	 * @return
	 */
	public String getRedirectUrl() {
		return mRedirectUrl;
	}

	/**
	 * 设置重定向的地址
	 * @param redirectUrl
	 */
	public void setRedirectUrl(String redirectUrl) {
		this.mRedirectUrl = redirectUrl;
	}

	/**
	 * 获取是否进行查看
	 * @return
	 */
	public boolean isView(){
		return mViewFlag;
	}

	/**
	 * 设置是否进行查看
	 * @param viewFlag
	 */
	public void setViewFlag(boolean viewFlag){
		mViewFlag = viewFlag;
	}

	/**
	 * 设置下载百分比
	 * @param percent
	 */
	public void setPercent(int percent) {
		// The percent is not derived from the byte counts; it holds whatever the caller last set.
		this.mPercent = percent;
	}

	/**
	 * 获取下载百分比
	 * @return
	 */
	public int getPercent() {
		return mPercent;
	}

	/**
	 * 设置 post 数据
	 * @param postData
	 */
	public void setPostData(byte[] postData){
		// The array is kept as given, so later changes by the caller are seen here.
		mPostData = postData;
	}

	/**
	 * 获取 post 数据
	 * @return
	 */
	public byte[] getPostData(){
		// Returns the stored array itself.
		return mPostData;
	}

}
