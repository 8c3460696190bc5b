package com.iflytek.update.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Stores DownloadInfo rows in one SQLite table. Every public method is synchronized and calls open
 * before touching the table.
 */
public class DownloadTaskDatabase extends CommonDatabase<DownloadInfo> {

    private static final String DATABASE_NAME = "donwload_task.db";
    private static final String TABLE_NAME = "DownloadTask5";
    
    /**
     * Columns here must match the keys used in obtainContentValues and obtainDBObject, because
     * getColumnIndexOrThrow throws when a read column is absent. IF NOT EXISTS means edits to this
     * column list never alter a table that already exists under this name.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ( " + 
            "id" + " INTEGER DEFAULT '1' PRIMARY KEY AUTOINCREMENT, " 
            + "type" + " INTEGER, "
            + "url" + " TEXT NOT NULL, "
            + "title" + " TEXT, "
            + "retry_cnt" + " INTEGER, "
            + "view" + " INTEGER, "
            + "specified_path" + " TEXT, "
            + "file_path" + " TEXT, "
            + "mime_type" + " TEXT, " 
            + "status" + " INTEGER, "
            + "error_code" + " INTEGER, " 
            + "total_length" + " INTEGER, "
            + "current_length" + " INTEGER, " 
            + "visibility" + " INTEGER, " 
            + "foreground" + " INTEGER, "
            + "delete_db" + " INTEGER, " 
            + "cover" + " INTEGER, " 
            + "range" + " INTEGER, "
            + "etag" + " TEXT, " 
            + "additional_info" + " TEXT, " 
            + "post_data" + " BLOB" +
            
            ")";

    /**
     * The table is created here so that later queries find it.
     */
    public DownloadTaskDatabase(Context context) {
        super(context, DATABASE_NAME);

        open(context);

        createTable(CREATE_TABLE);        
    }

    /**
     * Returns the first row whose url matches exactly, or null when none does. The cursor is
     * closed on both branches.
     */
    public synchronized DownloadInfo queryByUrl(String url) {
    	DownloadInfo downloadInfo = null;

        open(mContext);

        Cursor cursor = mDatabase.query(TABLE_NAME, null, "url" + "=?",
                new String[] { url }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
            	downloadInfo = obtainDBObject(cursor);

                // obtainDBObject returns non-null for any non-null cursor, so the loop stops on
                // the first row.
                if (downloadInfo != null) {
                    break;
                }
            } while (cursor.moveToNext());

            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadInfo;
    }
    
    
    public synchronized DownloadInfo queryById(long id) {
        open(mContext);

        return queryById(id, TABLE_NAME);
    }

    public synchronized ArrayList<DownloadInfo> queryAll() {
        open(mContext);
        return queryAll(TABLE_NAME);
    }

    /**
     * Rows are matched by downloadTask.mId, so a null task throws before any database work.
     */
    public synchronized int update(DownloadInfo downloadTask) {
        open(mContext);
        return update(downloadTask, downloadTask.mId, TABLE_NAME);
    }

    public synchronized int delete(long id) {
        open(mContext);
        return delete(id, TABLE_NAME);
    }

    public synchronized int deleteAll() {
        open(mContext);
        return deleteAll(TABLE_NAME);
    }
    
    /**
     * Rows left in status 0, 1 or 2 are rewritten to 4, and every row is written back, changed or
     * not. Java locks are reentrant, so the nested synchronized calls run while this method keeps
     * holding the lock for the whole pass.
     */
    public synchronized void checkDate() {
        ArrayList<DownloadInfo> items = queryAll();
        if (null != items && items.size() > 0) {
            for (DownloadInfo item : items) {
                if (1 == item.getStatus() 
                        || 0 == item.getStatus()
                        || 2 == item.getStatus()) {
                    item.setStatus(4);
                }
                update(item);
            }

        }
    }

    public synchronized long insert(DownloadInfo downloadTask) {
        open(mContext);
        return insert(downloadTask, TABLE_NAME);
    }

    /**
     * Returns null for a null object. "id" is never put, so insert takes the autoincrement value
     * and update leaves the key unchanged.
     */
    @Override
    protected ContentValues obtainContentValues(DownloadInfo downloadInfo) {
        ContentValues contentValues = null;
        if (null != downloadInfo) {
            contentValues = new ContentValues();
            contentValues.put("type", downloadInfo.mType);
            contentValues.put("url", downloadInfo.mUrl);
            contentValues.put("post_data", downloadInfo.mPostData);
            contentValues.put("file_path", downloadInfo.mFilePath);
            contentValues.put("specified_path", downloadInfo.mSpecifiedPath);
            contentValues.put("mime_type", downloadInfo.mMimeType);
            contentValues.put("status", downloadInfo.mStatus);
            contentValues.put("error_code", downloadInfo.mErrorCode);
            contentValues.put("total_length", downloadInfo.mTotalBytes);
            contentValues.put("current_length", downloadInfo.mCurrentBytes);
            contentValues.put("visibility", downloadInfo.mVisibility);
            contentValues.put("etag", downloadInfo.mETag);
            contentValues.put("title", downloadInfo.mTitle);
            contentValues.put("view", downloadInfo.mViewFlag);
            contentValues.put("range", downloadInfo.mRange);
            contentValues.put("delete_db", downloadInfo.mDeleteDB);
            contentValues.put("retry_cnt", downloadInfo.mRetryCnt);
            // mRedirectUrl is kept in additional_info and read back from that column in
            // obtainDBObject.
            contentValues.put("additional_info", downloadInfo.mRedirectUrl);
            contentValues.put("delete_db", downloadInfo.mDeleteDB);
            contentValues.put("cover", downloadInfo.mCover);
            contentValues.put("foreground", downloadInfo.mForeground);
            contentValues.put("specified_path", downloadInfo.mSpecifiedPath);
        }

        return contentValues;
    }

    /**
     * Integer flag columns map to true only when they hold 1; any other value reads as false.
     * Argument order must follow the DownloadInfo constructor.
     */
    @Override
    protected DownloadInfo obtainDBObject(Cursor cursor) {
        DownloadInfo downloadTask = null;
        if (null != cursor) {
            downloadTask = new DownloadInfo(
                    cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("type")),
                    cursor.getString(cursor.getColumnIndexOrThrow("title")),
                    cursor.getString(cursor.getColumnIndexOrThrow("url")),
                    cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
                    cursor.getString(cursor.getColumnIndexOrThrow("specified_path")),
                    cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("error_code")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("total_length")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("current_length")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("visibility")) == 1,
                    cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("retry_cnt")),
                    (cursor.getInt(cursor.getColumnIndexOrThrow("foreground")) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow("view")) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow("range")) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow("cover")) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow("delete_db")) == 1),
                    cursor.getString(cursor.getColumnIndexOrThrow("additional_info")),
                    cursor.getBlob(cursor.getColumnIndexOrThrow("post_data")));
        }

        return downloadTask;
    }

}
