/*
 * Persists download tasks as rows of one SQLite table. It turns each DownloadInfo into
 * ContentValues for writes and rebuilds it from a Cursor for reads. The constructor opens the
 * database and creates the table. Every public operation then calls open(mContext) before handing
 * this table's name to the generic helpers inherited from CommonDatabase. All public methods are
 * synchronized on the instance, so lookups, writes and the status sweep in checkDate run one at a
 * time per instance.
 */
package com.iflytek.update.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class DownloadTaskDatabase extends CommonDatabase<DownloadInfo> {

    private static final String DATABASE_NAME = "donwload_task.db";
    private static final String TABLE_NAME = "DownloadTask5";
    
    /**
     * The statement uses IF NOT EXISTS, so a table already on a device keeps its old columns;
     * adding a column here does not change tables already created under this name. Column order
     * here does not affect the mapping, because reads look each column up by name.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ( " + 
            DownloadConstants.COLUMN_ID + " INTEGER DEFAULT '1' PRIMARY KEY AUTOINCREMENT, " 
            + DownloadConstants.COLUMN_TYPE + " INTEGER, "
            + DownloadConstants.COLUMN_URL + " TEXT NOT NULL, "
            + DownloadConstants.COLUMN_TITLE + " TEXT, "
            + DownloadConstants.COLUMN_RETRY_CNT + " INTEGER, "
            + DownloadConstants.COLUMN_VIEW + " INTEGER, "
            + DownloadConstants.COLUMN_SPECIFIED_PATH + " TEXT, "
            + DownloadConstants.COLUMN_FILE_PATH + " TEXT, "
            + DownloadConstants.COLUMN_MIME_TYPE + " TEXT, " 
            + DownloadConstants.COLUMN_STATUS + " INTEGER, "
            + DownloadConstants.COLUMN_ERROR_CODE + " INTEGER, " 
            + DownloadConstants.COLUMN_TOTAL_LENGTH + " INTEGER, "
            + DownloadConstants.COLUMN_CURRENT_LENGTH + " INTEGER, " 
            + DownloadConstants.COLUMN_VISIBILITY + " INTEGER, " 
            + DownloadConstants.COLUMN_FOREGROUND + " INTEGER, "
            + DownloadConstants.COLUMN_DELETE_DB + " INTEGER, " 
            + DownloadConstants.COLUMN_COVER + " INTEGER, " 
            + DownloadConstants.COLUMN_RANGE + " INTEGER, "
            + DownloadConstants.COLUMN_ETAG + " TEXT, " 
            + DownloadConstants.COLUMN_REDIRECT_URL + " TEXT, " 
            + DownloadConstants.COLUMN_POSR_DATA + " BLOB" +
            
            ")";

    public DownloadTaskDatabase(Context context) {
        super(context, DATABASE_NAME);

        // The database is opened before createTable runs, and repeating the CREATE on every
        // construction does not fail when the table already exists.
        open(context);

        createTable(CREATE_TABLE);        
    }

    /**
     * Returns the first task the cursor yields for an exact URL match, or null when no row
     * matches; other rows with the same URL are ignored.
     */
    public synchronized DownloadInfo queryByUrl(String url) {
    	DownloadInfo downloadInfo = null;

        open(mContext);

        Cursor cursor = mDatabase.query(TABLE_NAME, null, DownloadConstants.COLUMN_URL + "=?",
                new String[] { url }, null, null, null);
        // moveToFirst is false for an empty result, so that branch only closes the cursor and the
        // method returns null.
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
     * The row is chosen by downloadTask.mId, so the task must carry the id of an existing row, as
     * it does when it was read back from this table.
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
     * Writes every stored task back after moving pending, waiting and running tasks to stopped.
     * For example, a row saved as RUNNING is stored as STOPPED, while a row in any other status is
     * rewritten unchanged. queryAll and update lock the same object, and Java's intrinsic locks
     * let this thread re-enter them.
     */
    public synchronized void checkDate() {
        ArrayList<DownloadInfo> items = queryAll();
        if (null != items && items.size() > 0) {
            for (DownloadInfo item : items) {
                if (DownloadStatus.STATUS_PENDDING == item.getStatus() 
                        || DownloadStatus.STATUS_WAITING == item.getStatus()
                        || DownloadStatus.STATUS_RUNNING == item.getStatus()) {
                    item.setStatus(DownloadStatus.STATUS_STOPPED);
                }
                update(item);
            }

        }
    }

    public synchronized long insert(DownloadInfo downloadTask) {
        open(mContext);
        return insert(downloadTask, TABLE_NAME);
    }

    @Override
    protected ContentValues obtainContentValues(DownloadInfo downloadInfo) {
        // Returns null for a null task. COLUMN_ID is never put, so an insert gets a fresh
        // AUTOINCREMENT key and an update leaves the row's existing id alone.
        ContentValues contentValues = null;
        if (null != downloadInfo) {
            contentValues = new ContentValues();
            contentValues.put(DownloadConstants.COLUMN_TYPE, downloadInfo.mType);
            contentValues.put(DownloadConstants.COLUMN_URL, downloadInfo.mUrl);
            contentValues.put(DownloadConstants.COLUMN_POSR_DATA, downloadInfo.mPostData);
            contentValues.put(DownloadConstants.COLUMN_FILE_PATH, downloadInfo.mFilePath);
            contentValues.put(DownloadConstants.COLUMN_SPECIFIED_PATH, downloadInfo.mSpecifiedPath);
            contentValues.put(DownloadConstants.COLUMN_MIME_TYPE, downloadInfo.mMimeType);
            contentValues.put(DownloadConstants.COLUMN_STATUS, downloadInfo.mStatus);
            contentValues.put(DownloadConstants.COLUMN_ERROR_CODE, downloadInfo.mErrorCode);
            contentValues.put(DownloadConstants.COLUMN_TOTAL_LENGTH, downloadInfo.mTotalBytes);
            contentValues.put(DownloadConstants.COLUMN_CURRENT_LENGTH, downloadInfo.mCurrentBytes);
            contentValues.put(DownloadConstants.COLUMN_VISIBILITY, downloadInfo.mVisibility);
            contentValues.put(DownloadConstants.COLUMN_ETAG, downloadInfo.mETag);
            contentValues.put(DownloadConstants.COLUMN_TITLE, downloadInfo.mTitle);
            contentValues.put(DownloadConstants.COLUMN_VIEW, downloadInfo.mViewFlag);
            contentValues.put(DownloadConstants.COLUMN_RANGE, downloadInfo.mRange);
            contentValues.put(DownloadConstants.COLUMN_DELETE_DB, downloadInfo.mDeleteDB);
            contentValues.put(DownloadConstants.COLUMN_RETRY_CNT, downloadInfo.mRetryCnt);
            contentValues.put(DownloadConstants.COLUMN_REDIRECT_URL, downloadInfo.mRedirectUrl);
            contentValues.put(DownloadConstants.COLUMN_DELETE_DB, downloadInfo.mDeleteDB);
            contentValues.put(DownloadConstants.COLUMN_COVER, downloadInfo.mCover);
            contentValues.put(DownloadConstants.COLUMN_FOREGROUND, downloadInfo.mForeground);
            contentValues.put(DownloadConstants.COLUMN_SPECIFIED_PATH, downloadInfo.mSpecifiedPath);
        }

        return contentValues;
    }

    @Override
    protected DownloadInfo obtainDBObject(Cursor cursor) {
        DownloadInfo downloadTask = null;
        if (null != cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a named
            // column. Each flag column becomes true only when the stored integer is exactly 1, so
            // a stored 0 or 2 both read as false.
            downloadTask = new DownloadInfo(
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_TYPE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_URL)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_FILE_PATH)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_SPECIFIED_PATH)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_MIME_TYPE)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_STATUS)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_ERROR_CODE)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_TOTAL_LENGTH)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_CURRENT_LENGTH)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_VISIBILITY)) == 1,
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_ETAG)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_RETRY_CNT)),
                    (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_FOREGROUND)) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_VIEW)) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_RANGE)) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_COVER)) == 1),
                    (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_DELETE_DB)) == 1),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_REDIRECT_URL)),
                    cursor.getBlob(cursor.getColumnIndexOrThrow(DownloadConstants.COLUMN_POSR_DATA)));
        }

        return downloadTask;
    }

}
