package com.iflytek.update.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.iflytek.update.util.log.Logging;

import java.util.ArrayList;

/**
 * Base for per-table helpers; subclasses supply the object-to-row and row-to-object mapping. Data
 * methods use mDatabase without a null check, so they need a successful open() first.
 */
public abstract class CommonDatabase<T> {

	/**
	 * tag
	 */
	private static final String TAG = "CommonDatabase";

	/**
	 * id 列
	 */
	public static final String COLUMN_ID = "id";

	/**
	 * sql 标点符号 左括号
	 */
	public static final String		SQL_LEFT_KUO		= " ( ";
	/**
	 * sql 标点符号 右括号
	 */
	public static final String		SQL_RIGHT_KUO		= " ) ";
	/**
	 * sql 标点符号 逗号
	 */
	public static final String		SQL_SEP				= " , ";
	/**
	 * sql 创建
	 */
	public static final String		SQL_CREATE			= " CREATE TABLE IF NOT EXISTS ";
	/**
	 * sql 主键 id 整型 自增
	 */
	public static final String		SQL_INTEGERID		= " INTEGER DEFAULT '1' PRIMARY KEY AUTOINCREMENT ";
	/**
	 * sql text 类型
	 */
	public static final String		SQL_TEXT			= " TEXT ";

	/**
	 * 数据库句柄
	 */
	protected SQLiteDatabase 		mDatabase;
	/**
	 * 数据库名称
	 */
	protected String				mDatabaseName;
	/**
	 * 上下文
	 */
	protected Context				mContext;

	/**
	 * 构造
	 * @param context 上下文
	 * @param dbName 数据库名称
	 */
	public CommonDatabase(Context context, String dbName){
		mContext 		= context;
		mDatabaseName 	= dbName;
	}

	/**
	 * 打开数据库
	 */
	protected synchronized boolean open(Context context){

		// An already open handle is reused, so repeated open() calls return true without
		// reopening.
		if(null != mDatabase
				&& mDatabase.isOpen()){

			return true;
		}

		try{

			// A null context leaves mDatabase unchanged and returns false.
			if(null != context){

				mDatabase = context.openOrCreateDatabase(mDatabaseName, Context.MODE_PRIVATE, null);

				return true;
			}
		}catch (SQLiteException e) {
			Logging.d(TAG, "open sqlite has exception:" + e);
		}

		return false;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void close(){

		if(null != mDatabase
				&& mDatabase.isOpen()){

			mDatabase.close();
		}
	}

	/**
	 * 根据 id 删除条目
	 * @param id
	 * @param tableName
	 * @return
	 */
	protected synchronized int delete(long id, String tableName){

		// The id is a long written straight into the clause, so no whereArgs are needed; id 42
		// gives "id=42".
		String whereClause = COLUMN_ID + "=" + id;							// 根据 id 删除

		return delete(whereClause, null, tableName);
	}

	/**
	 * 删除所有
	 * @param tableName
	 * @return
	 */
	protected synchronized int deleteAll(String tableName){

		// A null where clause makes SQLiteDatabase.delete remove every row of the table.
		return delete(null, null, tableName);
	}

	/**
	 * 根据条件删除条目
	 * @param whereClause
	 * @param whereArgs
	 * @param tableName
	 * @return
	 */
	protected synchronized int delete(String whereClause, String[] whereArgs, String tableName){
		return mDatabase.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * 清除
	 */
	@Override
	protected void finalize() throws Throwable {

		// Releases the handle if no caller closed it; when this runs depends on the garbage
		// collector.
		close();
		super.finalize();
	}

	/**
	 * 创建表
	 */
	protected synchronized boolean createTable(String sql){

		// Returns false without running any SQL if open() never succeeded or the handle has been
		// closed.
		if(null != mDatabase
				&& mDatabase.isOpen()){

			try{

				mDatabase.execSQL(sql);
				return true;
			}catch (SQLiteException e) {
				Logging.d(TAG, "create table to splite has exception :" + e);
			}
		}

		return false;
	}

	/**
	 * 数据库添加
	 * @param object
	 * @param tableName
	 * @return
	 */
	protected synchronized long insert(T object, String tableName){

		ContentValues values = obtainContentValues(object);			// object -> ContentValues

		long rowId = -1;

		// If the subclass maps the object to null, no insert happens and -1 comes back, the same
		// value a failed SQLite insert gives.
		if(null != values){

			rowId = mDatabase.insert(tableName, null, values);		// 插入操作
		}

		return rowId;
	}

	/**
	 * 根据 id 修改条目
	 *
	 * @param object
	 * @param id
	 * @param tableName
	 * @return
	 */
	protected synchronized int update(T object, long id, String tableName) {

		String whereClause = COLUMN_ID + "=" + id;

		return update(object, whereClause, null, tableName);
	}

	/**
	 * 修改条目
	 *
	 * @param object
	 * @param whereClause
	 * @param whereArgs
	 * @param tableName
	 * @return
	 */
	protected synchronized int update(T object, String whereClause, String[] whereArgs, String tableName) {
		int count = -1;

		ContentValues values = obtainContentValues(object);

		// Null values skip the update and return -1, which differs from 0 rows matched.
		if (null != values) {

			count = mDatabase.update(tableName, values, whereClause, whereArgs);
		}

		return count;
	}

	/**
	 * 查询数据库获得所有条目
	 */
	protected synchronized ArrayList<T> queryAll(String tableName){
		return query(null, null, tableName);
	}

	/**
	 * 根据条件查询数据库
	 */
	protected synchronized ArrayList<T> query(String selection, String[] selectionArgs, String tableName){

		// Stays null when no row matches, so callers get null rather than an empty list.
		ArrayList<T> infoList = null;

		// 创建光标
		Cursor cursor = mDatabase.query(tableName,				// 表名称
				null,											// 投影 - 选择列
				selection,										// 选择
				selectionArgs,									// 选择条件
				null,											// 所有分组
				null,											// 所有行分组
				null											// 所有排序
				);

		if(null != cursor
				&& cursor.moveToFirst()){

			infoList = new ArrayList<T>();

			T object = null;
			do{
				object = obtainDBObject(cursor);				// Cursor -> object

				// Rows that the subclass maps to null are skipped silently.
				if(null != object){

					infoList.add(object);						// 添加表条目
				}
			}while (cursor.moveToNext());

			cursor.close();
		}else{
			if(null != cursor){

				cursor.close();
			}
		}

		return infoList;

	}

	/**
	 * 根据 id 查询条目
	 * @param id
	 * @param tableName
	 * @return
	 */
	protected synchronized T queryById(long id, String tableName) {

		T object = null;
		String selection = COLUMN_ID + "=" + id;

		Cursor cursor = mDatabase.query(tableName,
				null, selection, null, null, null, null);

		if(null != cursor
				&& cursor.moveToFirst()){

			object = obtainDBObject(cursor);
			cursor.close();
		}else{

			if(null != cursor){

				cursor.close();
			}
		}

		return object;
	}

	/**
	 * Returns the first cnt mapped rows in orderBy order, so "oldest" depends on the order passed
	 * in. Null-mapped rows do not count toward cnt. With 5 rows and cnt 3, rows 1 to 3 come back.
	 * A cnt of 0 or less still returns one row, because the check runs after the first add.
	 */
	protected synchronized ArrayList<T> queryOldestByCnt(String tableName, int cnt, String orderBy) {

		// 创建光标
		Cursor cursor = mDatabase.query(tableName,				// 表名称
				null,											// 投影 - 选择列
				null,										// 选择
				null,									// 选择条件
				null,											// 所有分组
				null,											// 所有行分组
				orderBy											// 排序
				);

		ArrayList<T> infoList = null;

		if (null != cursor
				&& cursor.moveToFirst()) {

			infoList = new ArrayList<T>();

			T object = null;
			int i = 0;
			do {
				object = obtainDBObject(cursor);				// Cursor -> object

				if(null != object){

					infoList.add(object);						// 添加表条目
					i++;
					if (i >= cnt) {
						break;
					}
				}
			} while (cursor.moveToNext());

			cursor.close();
		} else {
			if (null != cursor) {

				cursor.close();
			}
		}

		return infoList;
	}

	/**
	 * Walks backwards from the last row, so the list comes out in reverse orderBy order; with 5
	 * rows and cnt 2 it holds rows 5 and then 4.
	 */
	protected synchronized ArrayList<T> queryLatestByCnt(String tableName, int cnt, String orderBy) {

		// 创建光标
		Cursor cursor = mDatabase.query(tableName,				// 表名称
				null,											// 投影 - 选择列
				null,										// 选择
				null,									// 选择条件
				null,											// 所有分组
				null,											// 所有行分组
				orderBy											// 排序
				);

		ArrayList<T> infoList = null;

		if (null != cursor
				&& cursor.moveToLast()) {

			infoList = new ArrayList<T>();

			T object = null;
			int i = 0;
			do {
				object = obtainDBObject(cursor);				// Cursor -> object

				if(null != object){

					infoList.add(object);						// 添加表条目
					i++;
					if (i >= cnt) {
						break;
					}
				}
			} while (cursor.moveToPrevious());

			cursor.close();
		} else {
			if (null != cursor) {

				cursor.close();
			}
		}

		return infoList;
	}

	/**
	 * 获得表大小
	 * @param tableName
	 * @return
	 */
	protected synchronized int getTableSize(String tableName) {
		int count = 0;

		// 创建光标
		Cursor cursor = mDatabase.query(tableName,				// 表名称
				null,											// 投影 - 选择列
				null,										// 选择
				null,									// 选择条件
				null,											// 所有分组
				null,											// 所有行分组
				null											// 所有排序
				);

		// Counts by loading every row through a cursor; returns 0 if no cursor comes back.
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * 对象转换为可插入数据库条目
	 * @param object 实现该方法实现具体转换
	 * @return ContentValues
	 */
	protected abstract ContentValues obtainContentValues(T object);

	/**
	 * Cursor 转换为 数据库对象
	 * @param cursor
	 * @return object
	 */
	protected abstract T obtainDBObject(Cursor cursor);

}
