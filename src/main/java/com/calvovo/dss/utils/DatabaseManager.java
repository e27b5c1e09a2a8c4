/*
 * Stores article records in one SQLite table, reads them back and deletes them by row id. A static
 * prepare call builds the single shared instance from a Context, and it must run first, because
 * the static entry points call methods on whatever getDB returns. Inserts and deletes run as one
 * transaction per call. Reads map each row back into an ArticleInfo by column position, then turn
 * the stored text "null" back into a real null. Each exec method waits on isLocked, holds it while
 * working and closes the database before it returns.
 */
package com.calvovo.dss.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stores scrapped articles in one SQLite table. The exec methods are synchronized, so one runs at
 * a time; each sets isLocked while it works and clears it on every path, a throw included.
 */
public class DatabaseManager
{
    /**
     * SQLiteOpenHelper runs onCreate when getWritableDatabase or getReadableDatabase first opens a
     * file that has no schema yet, so the table appears on the first exec call.
     */
    protected class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try {
                // The column order built here is the contract for the positional insert and the
                // index-based reader: udno is column 0, gcc column 1, and so on up to url at
                // column 18, so reordering these lines breaks both.
                StringBuilder sb = new StringBuilder();
                sb.append("create table ").append(DB_TABLE_SCRAP).append(" (");
                sb.append(DB_COL_UDNO).append(" integer primary key autoincrement, ");
                sb.append(DB_COL_GCC).append(" text, ");
                sb.append(DB_COL_SCT).append(" text, ");
                sb.append(DB_COL_SCT_NAME).append(" text, ");
                sb.append(DB_COL_CATEGORY_CODE).append(" text, ");
                sb.append(DB_COL_CATEGORY_NAME).append(" text, ");
                sb.append(DB_COL_PUBLISH_TYPE).append(" integer, ");
                sb.append(DB_COL_CNO).append(" integer, ");
                sb.append(DB_COL_SUBJECT).append(" text, ");
                sb.append(DB_COL_CONTENT).append(" text, ");
                sb.append(DB_COL_KEYWORD).append(" text, ");
                sb.append(DB_COL_IMAGE_PATH).append(" text, ");
                sb.append(DB_COL_IMAGE_NAME).append(" text, ");
                sb.append(DB_COL_IMAGE_WIDTH).append(" integer, ");
                sb.append(DB_COL_IMAGE_HEIGHT).append(" integer, ");
                sb.append(DB_COL_IMAGE_LIST).append(" text, ");
                sb.append(DB_COL_PAGE_NO).append(" integer, ");
                sb.append(DB_COL_PAGE_NAME).append(" text, ");
                sb.append(DB_COL_URL).append(" text);");

                // The SQLException is caught and only logged, so the helper still records the
                // database as created at this version and will not call onCreate on later opens.
                db.execSQL(sb.toString());
            } catch(SQLException e) {
                Log.e(TAG, "Failed to create DB:");
                e.printStackTrace();
            }
        }

        /**
         * Only logs, so raising DATABASE_VERSION leaves an existing table's columns unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i(TAG, "Upgrade DB: version " + oldVersion + " to " + newVersion);
        }
    }

    static final String DATABASE_NAME = "database.db";
    static final int DATABASE_VERSION = 1;
    static final String DB_COL_CATEGORY_CODE = "categoryCode";
    static final String DB_COL_CATEGORY_NAME = "categoryName";
    static final String DB_COL_CNO = "cno";
    static final String DB_COL_CONTENT = "content";
    static final String DB_COL_GCC = "gcc";
    static final String DB_COL_IMAGE_HEIGHT = "imageHeight";
    static final String DB_COL_IMAGE_LIST = "imageList";
    static final String DB_COL_IMAGE_NAME = "imageName";
    static final String DB_COL_IMAGE_PATH = "imagePath";
    static final String DB_COL_IMAGE_WIDTH = "imageWidth";
    static final String DB_COL_KEYWORD = "keyword";
    static final String DB_COL_PAGE_NAME = "pageName";
    static final String DB_COL_PAGE_NO = "pageNo";
    static final String DB_COL_PUBLISH_TYPE = "publishType";
    static final String DB_COL_SCT = "sct";
    static final String DB_COL_SCT_NAME = "sctName";
    static final String DB_COL_SUBJECT = "subject";
    static final String DB_COL_UDNO = "udno";
    static final String DB_COL_URL = "url";
    static final String DB_TABLE_SCRAP = "scrapTable";
    static final String TAG = "BF_Database";

    /**
     * Set only by prepare; getDB returns it as is, so it stays null until prepare is called with a
     * non-null Context.
     */
    static DatabaseManager mSingleton;
    DatabaseHelper mDatabase = null;
    /**
     * Read by waitForUnlock. The exec methods are synchronized on this instance, so a second
     * caller blocks on the monitor before it reaches the wait loop.
     */
    boolean isLocked = false;

    DatabaseManager(Context context) {
        Log.i(TAG, "DB prepare: version " + DATABASE_VERSION);
        mDatabase = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseManager getDB() {
        return mSingleton;
    }

    /**
     * Returns null only when no instance exists yet and the Context is null. Once an instance
     * exists, later Contexts are ignored, so a call such as prepare(null) after prepare(ctx)
     * returns the existing instance.
     */
    public static DatabaseManager prepare(Context appContext) {
        if(mSingleton == null) {
            if(appContext == null) return null;
            mSingleton = new DatabaseManager(appContext);
        }
        return mSingleton;
    }

    /**
     * Polls at most 10 times, 500 ms apart, so about 5 seconds in all. Because count is
     * decremented after the check, the log shows 9 down to 0. An interrupt is swallowed and the
     * loop keeps polling; the method returns false only if the flag is still set afterwards.
     */
    private boolean waitForUnlock() {
        int count = 10;
        while(isLocked && count-- > 0) {
            try {
                Log.i(TAG, "DB is busy. Wait for while: "+count);
                Thread.sleep(500);
            } catch(InterruptedException e) { }
        }

        if(isLocked) {
            Log.e(TAG, "Database locked!");
            return false;
        }
        return true;
    }

    /**
     * Wraps the article in a one-element list so a single insert goes through the same transaction
     * path as a batch.
     */
    public static boolean scrapArticle(GlobalVariables.ArticleInfo article) {
        ArrayList<GlobalVariables.ArticleInfo> articles = new ArrayList<>();
        articles.add(article);
        return scrapArticle(articles);
    }

    public static boolean scrapArticle(ArrayList<GlobalVariables.ArticleInfo> articles) {
        DatabaseManager manager = getDB();
        return manager.execScrapArticle(articles);
    }

    /**
     * Returns true only after every insert has been committed. An SQLException from any insert
     * skips the success mark, so the finally block rolls back the whole batch and false is
     * returned.
     */
    private synchronized boolean execScrapArticle(ArrayList<GlobalVariables.ArticleInfo> articles) {
        if(!waitForUnlock()) return false;

        isLocked = true;
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = mDatabase.getWritableDatabase();
            if (db == null) {
                isLocked = false;
                Log.e(TAG, "Failed to open writable DB for scrap");
                return false;
            }
            // One transaction covers the whole batch, so a failure part-way keeps none of its
            // rows.
            db.beginTransaction();

            // A null list commits an empty transaction and still returns true.
            if (articles != null) {
                for (GlobalVariables.ArticleInfo article : articles) {
                    StringBuilder query = new StringBuilder();
                    // No column list is given, so values bind in table order; the leading null
                    // lets autoincrement assign udno, and the 18 placeholders fill the 18 columns
                    // after it.
                    query.append("insert into ").append(DB_TABLE_SCRAP).append(" values ");
                    query.append("(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

                    // Text values are bound as strings, so a missing value is stored as "null"
                    Object[] args = {
                            String.valueOf(article.gcc),        //--- gcc
                            String.valueOf(article.sct),        //--- sct
                            String.valueOf(article.sctName),    //--- sctName
                            String.valueOf(article.nct),        //--- categoryCode
                            String.valueOf(article.nctName),    //--- categoryName
                            article.publishDate,                //--- publishType
                            article.cno,                        //--- cno
                            String.valueOf(article.subject),    //--- subject
                            String.valueOf(article.content),    //--- content
                            String.valueOf(article.keyword),    //--- keyword
                            String.valueOf(article.imagePath),  //--- imagePath
                            String.valueOf(article.imageName),  //--- imageName
                            article.imageWidth,                 //--- imageWidth
                            article.imageHeight,                //--- imageHeight
                            String.valueOf(article.imageList),  //--- imageList
                            article.pageNo,                     //--- pageNo
                            String.valueOf(article.pageName),   //--- pageName
                            String.valueOf(article.url)         //--- url
                    };

                    db.execSQL(query.toString(), args);
                }
            }

            // Marking success before endTransaction is what commits the batch; without the mark,
            // endTransaction rolls back.
            db.setTransactionSuccessful();
            db.endTransaction();

            result = true;
        } catch(SQLException e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                // inTransaction is still true only when the try block left before the
                // endTransaction call above, so this path rolls back.
                if(db.inTransaction()) db.endTransaction();
                // The database is closed after every call, and the next exec call reopens it
                // through the helper.
                db.close();
            }
            isLocked = false;
        }
        return result;
    }

    /**
     * select * returns columns in the order of the create statement, which is the order
     * execScrapList reads them by index.
     */
    public static ArrayList<GlobalVariables.ArticleInfo> getScrapList() {
        StringBuilder query = new StringBuilder("select * from ").append(DB_TABLE_SCRAP);
        return getDB().execScrapList(query.toString());
    }

    /**
     * Returns null when the lock wait, the open or the query fails. It returns an empty list for
     * an empty table, and if an SQLException is thrown mid-read, it returns the rows read up to
     * that point.
     */
    private synchronized ArrayList<GlobalVariables.ArticleInfo> execScrapList(String query) {
        if(!waitForUnlock()) return null;

        isLocked = true;
        ArrayList<GlobalVariables.ArticleInfo> list = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDatabase.getReadableDatabase();
            if (db == null) {
                Log.e(TAG, "Failed to open readable DB for get scrap list");
                isLocked = false;
                return null;
            }

            cursor = db.rawQuery(query, null);
            if (cursor == null) {
                Log.e(TAG, "Failed to select DB for get scrap list");
                db.close();
                isLocked = false;
                return null;
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    GlobalVariables.ArticleInfo article = new GlobalVariables.ArticleInfo();
                    // Indices follow the create order. Column 6, publishType, is read into
                    // publishDate, which is the field the insert wrote there.
                    article.udno = cursor.getLong(0);
                    article.gcc = cursor.getString(1);
                    article.sct = cursor.getString(2);
                    article.sctName = cursor.getString(3);
                    article.nct = cursor.getString(4);
                    article.nctName = cursor.getString(5);
                    article.publishDate = cursor.getLong(6);
                    article.cno = cursor.getLong(7);
                    article.subject = cursor.getString(8);
                    article.content = cursor.getString(9);
                    article.keyword = cursor.getString(10);
                    article.imagePath = cursor.getString(11);
                    article.imageName = cursor.getString(12);
                    article.imageWidth = cursor.getInt(13);
                    article.imageHeight = cursor.getInt(14);
                    article.imageList = cursor.getString(15);
                    article.pageNo = cursor.getInt(16);
                    article.pageName = cursor.getString(17);
                    article.url = cursor.getString(18);

                    // scrap mark
                    article.isScrapped = true;

                    // check null string
                    checkNullString(article);

                    // added to list
                    list.add(article);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        isLocked = false;
        return list;
    }

    /**
     * Reverses the "null" text that String.valueOf writes for a missing value on insert. The
     * comparison ignores case, so a stored value that really is the text "null" or "NULL" also
     * comes back as null. Numeric fields are not touched.
     */
    private void checkNullString(GlobalVariables.ArticleInfo info) {
        if(info == null) return;

        if(info.imageName != null && info.imageName.equalsIgnoreCase("null")) info.imageName = null;

        if(info.imagePath != null && info.imagePath.equalsIgnoreCase("null")) info.imagePath = null;

        if(info.subject != null && info.subject.equalsIgnoreCase("null")) info.subject = null;

        if(info.content != null && info.content.equalsIgnoreCase("null")) info.content = null;

        if(info.sct != null && info.sct.equalsIgnoreCase("null")) info.sct = null;

        if(info.sctName != null && info.sctName.equalsIgnoreCase("null")) info.sctName = null;

        if(info.gcc != null && info.gcc.equalsIgnoreCase("null")) info.gcc = null;

        if(info.nct != null && info.nct.equalsIgnoreCase("null")) info.nct = null;

        if(info.nctName != null && info.nctName.equalsIgnoreCase("null")) info.nctName = null;

        if(info.keyword != null && info.keyword.equalsIgnoreCase("null")) info.keyword = null;

        if(info.pageName != null && info.pageName.equalsIgnoreCase("null")) info.pageName = null;

        if(info.imageList != null && info.imageList.equalsIgnoreCase("null")) info.imageList = null;

        if(info.url != null && info.url.equalsIgnoreCase("null")) info.url = null;
    }

    /**
     * Copies each vararg, nulls included, into a list so all overloads share one transaction path.
     */
    public static int removeScrap(Long... udnoes) {
        ArrayList<Long> list = new ArrayList<>();
        Collections.addAll(list, udnoes);
        return removeScrap(list);
    }

    /**
     * udno is filled from column 0 by execScrapList, so articles taken from getScrapList carry the
     * id this delete needs.
     */
    public static int removeScrap(GlobalVariables.ArticleInfo article) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(article.udno);
        return removeScrap(list);
    }

    public static int removeScrap(ArrayList<Long> udnoes) {
        DatabaseManager manager = getDB();
        return manager.execRemoveScrap(udnoes);
    }

    /**
     * Returns -1 when the lock wait, the open or a delete fails, since a failed delete rolls all of
     * them back. Otherwise it returns the number of delete statements executed, which is not the
     * number of rows removed.
     */
    private synchronized int execRemoveScrap(ArrayList<Long> udnoes) {
        if(!waitForUnlock()) return -1;

        isLocked = true;
        SQLiteDatabase db = null;
        // Counts executed delete statements. An id that matches no row still adds one.
        int answer = 0;
        try {
            db = mDatabase.getWritableDatabase();
            if (db == null) {
                Log.e(TAG, "Failed to open writable DB for remove scrap");
                isLocked = false;
                return -1;
            }
            db.beginTransaction();

            if (udnoes != null) {
                for(Long udno: udnoes) {
                    StringBuilder query = new StringBuilder();
                    query.append("delete from ");
                    query.append(DB_TABLE_SCRAP).append(" where ");
                    // The id is appended as text, so udno 42 gives "delete from scrapTable where
                    // udno=42", and a null element gives "udno=null", which matches no row.
                    query.append(DB_COL_UDNO).append("=").append(udno);

                    db.execSQL(query.toString());
                    answer++;
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch(SQLException e) {
            e.printStackTrace();
            // Replaces the running count with -1. The success mark was never set, so the finally
            // block rolls back every delete already executed in this call.
            answer = -1;
        } finally {
            if(db != null) {
                if(db.inTransaction()) db.endTransaction();
                db.close();
            }
            // Cleared here after both success and a caught SQLException, so a later caller's
            // waitForUnlock does not have to poll.
            isLocked = false;
        }
        return answer;
    }
}
