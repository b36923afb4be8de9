/*
 * Keeps one shared SQLite connection to a backup database file under the application's file path,
 * and creates the Message and Thread tables when it opens the file. Callers take the single
 * instance, call open before anything else and close when done. Every other method works on the
 * same mSQLiteDatabase field, so between close and the next open they fail with a
 * NullPointerException. The reader methods turn cursor rows into ThreadItem, MessageItem,
 * MessageRoot, Mms and MmsContent objects, catch any exception and return whatever they had
 * collected. removeThread deletes a thread, its messages and the matching attachment files, in
 * that order.
 */
package com.pribedex.shreG.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.db.record.MessageRoot;
import com.pribedex.shreG.db.record.Mms;
import com.pribedex.shreG.db.record.MmsContent;
import com.pribedex.shreG.model.MessageItem;
import com.pribedex.shreG.model.ThreadItem;
import com.pribedex.shreG.util.Log;
import com.pribedex.shreG.util.MsgStdUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BackupManager {
    /**
     * Created when the class loads and shared by every caller, so an open or close by one caller
     * changes the connection for all of them.
     */
    private static BackupManager mInstance = new BackupManager();

    /**
     * Null until open succeeds, and set back to null by close; isOpened checks for both null and a
     * closed handle.
     */
    private SQLiteDatabase mSQLiteDatabase = null;

    /**
     * A bare file name; open joins it to the "databases" folder under MessageApplication.FILE_PATH
     * to form an absolute path.
     */
    private static String DB_FILE_NAME = "shreg.db";

    /**
     * Page size for the paged getMessages: page n covers the rows at offsets 20n through 20n+19 in
     * date order.
     */
    private static int PAGE_COUNT = 20;


    /**
     * Message rows point to their conversation through thread_id, which holds a Thread._id, and
     * getMessages filters on it.
     */
    private static final String CREATE_MESSAGE_TABLE = "create table if not exists Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, subject TEXT, body TEXT, date INTEGER, files TEXT, mms INTEGER, read INTEGER, type INTEGER ) ";
    /**
     * Thread has no thread_id column; getThreads copies _id into ThreadItem.thread_id.
     */
    private static final String CREATE_THREAD_TABLE = "create table if not exists Thread (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, body TEXT, mms INTEGER, type INTEGER ) ";

    private BackupManager() {

    }

    public static BackupManager getInstance() {
        return mInstance;
    }

    /**
     * Needs an open database. The name is passed as a bound argument, and the result is true only
     * when sqlite_master lists a table with exactly that name; with no matching row moveToFirst
     * fails and the result stays false.
     */
    public boolean isExistTable(String tablename) {
        boolean isExist = false;
        Cursor cursor = mSQLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tablename});
        if(null != cursor) {
            if (cursor.moveToFirst()) {
                int cnt = cursor.getCount();
                if (cnt > 0) {
                    isExist = true;
                } else {
                    isExist = false;
                }
            }
        }
        if(null != cursor)
            cursor.close();

        return isExist;
    }
    /**
     * Does nothing when no database is held. Both statements also carry IF NOT EXISTS, so the
     * existence checks mainly decide whether the log line is written.
     */
    private void createTable(){
        if(null != mSQLiteDatabase){
            if(!isExistTable("Message")){
                mSQLiteDatabase.execSQL(CREATE_MESSAGE_TABLE);
                Log.e("createTable Message");
            }
            if(!isExistTable("Thread")){
                mSQLiteDatabase.execSQL(CREATE_THREAD_TABLE);
                Log.e("createTable Thread");
            }
        }
    }
    /**
     * Returns true at once if a connection is already open, without reopening it. Otherwise it
     * builds the path, for example FILE_PATH + "/databases/shreg.db", opens or creates the file
     * and then creates the tables. Any exception is printed and gives false. If createTable throws
     * after the open succeeds, the field still holds an open handle, so this call returns false
     * but the next one returns true.
     */
    public boolean open(Context context) {
        try {

            if(!isOpened()){
                File path = new File(MessageApplication.FILE_PATH, "databases");
                String name = path.getAbsolutePath()+File.separator+DB_FILE_NAME;
                Log.e("open name = " + name);

                mSQLiteDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);

                Log.e("open mSQLiteDatabase = " + (null != mSQLiteDatabase));

                createTable();

                // Reports the actual state of the handle instead of assuming openOrCreateDatabase
                // succeeded.
                return isOpened();
            }
            else{
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A handle that was closed directly, without going through close, also counts as not open.
     */
    public boolean isOpened() {
        if(null != mSQLiteDatabase && mSQLiteDatabase.isOpen())
            return true;
        return false;
    }

    /**
     * The wrappers below this line pass their arguments straight to the held SQLiteDatabase and
     * need an open connection first.
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        return mSQLiteDatabase.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
    }

    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        return mSQLiteDatabase.update(table, values, whereClause, whereArgs);
    }

    public long insert(String table, ContentValues values) {
        return mSQLiteDatabase.insert(table, null, values);
    }

    /**
     * Ends any transaction already active on this connection before starting its own. If that
     * earlier transaction was never marked successful, ending it rolls back its work.
     * SQLiteDatabase.insert returns -1 for a row it cannot insert instead of throwing, so for
     * three values where the second fails the result might be {5, -1, 6}, and the other rows still
     * commit. If an exception escapes the loop, the transaction is not marked successful and every
     * row rolls back, but the array still holds the ids filled in before the failure.
     */
    public long[] bulkInsert(final String table, final ContentValues[] values) {
        long idxs[] = new long[values.length];

        if(mSQLiteDatabase.inTransaction()){
            mSQLiteDatabase.endTransaction();
        }
        mSQLiteDatabase.beginTransaction();

        try {
            for (int i = 0; i < values.length; i++) {
                idxs[i] = insert(table, values[i]);
            }
            mSQLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLiteDatabase.endTransaction();
        }

        return idxs;
    }

    /**
     * Same steps as the array version. The list's size fixes the result length, and the index
     * advances in iteration order so result i matches the i-th value.
     */
    public long[] bulkInsert(final String table, final List<ContentValues> values) {
        long idxs[] = new long[values.size()];

        if(mSQLiteDatabase.inTransaction()){
            mSQLiteDatabase.endTransaction();
        }
        mSQLiteDatabase.beginTransaction();

        try {
            int index = 0;
            for (ContentValues value : values) {
                idxs[index++] = insert(table, value);
            }
            mSQLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLiteDatabase.endTransaction();
        }

        return idxs;
    }

    /**
     * Returns the number of rows deleted, which removeThread uses to decide whether to go on.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return mSQLiteDatabase.delete(table, whereClause, whereArgs);
    }


    public Cursor rawQuery(final String sql, String[] selectionArgs){
        return mSQLiteDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Runs the statement through execSQL and returns nothing, so it only suits statements that
     * produce no rows.
     */
    public void rawQuery(final String sql) {
        mSQLiteDatabase.execSQL(sql);
    }


    /**
     * Setting the field to null lets a later open create a fresh connection. A second call finds
     * null and does nothing.
     */
    public void close() {
        if (null != mSQLiteDatabase && mSQLiteDatabase.isOpen()) {
            mSQLiteDatabase.close();
            mSQLiteDatabase = null;
        }
    }

    /**
     * The where argument is a raw SQL fragment with no bound arguments; null selects every row.
     * Columns are read by position, so MessageRoot.PROJECTION must list the 19 columns in exactly
     * the order of the assignments below. On an exception the rows read so far are returned.
     */
    public Vector<MessageRoot> getMessageRootTable(String where) {
        Vector<MessageRoot> MessageRootList = new Vector<MessageRoot>();
        Cursor cursor = null;

        try {
            cursor = mSQLiteDatabase.query("MessageRoot", MessageRoot.PROJECTION, where, null, null, null, null);

            // An empty result fails getCount() > 0 before moveToFirst is tried, and the method
            // returns an empty Vector.
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int idx = 0;
                    MessageRoot data = new MessageRoot();
                    data.RootID = cursor.getInt(idx++);
                    data.RegTime = cursor.getString(idx++);
                    data.MainType = cursor.getInt(idx++);
                    data.SubType = cursor.getInt(idx++);
                    data.DetailType = cursor.getInt(idx++);
                    data.Status = cursor.getInt(idx++);
                    data.MDN1st = cursor.getString(idx++);
                    data.MDN2nd = cursor.getString(idx++);
                    data.Display = cursor.getString(idx++);
                    data.Chosung = cursor.getString(idx++);
                    data.Title = cursor.getString(idx++);
                    data.CallBackURL = cursor.getString(idx++);
                    data.TID = cursor.getInt(idx++);
                    data.CommonID = cursor.getString(idx++);
                    data.AID = cursor.getString(idx++);
                    data.AppSpecificData = cursor.getString(idx++);
                    data.RawSmsPdu = cursor.getBlob(idx++);
                    data.ReservedData1 = cursor.getString(idx++);
                    data.ReservedData2 = cursor.getString(idx++);

                    MessageRootList.add(data);
                } while (cursor.moveToNext());
            }

            if(null != cursor)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MessageRootList;
    }

    /**
     * The context is used only to find the files directory. Messages are deleted only if the
     * Thread row was deleted, and files only if at least one message was deleted. The result
     * reflects the message delete, so a thread with no messages is removed but the method returns
     * false.
     */
    public boolean removeThread(Context context, String thread_id){

        boolean res = false;
        int cnt = delete("Thread", "_id=?", new String[]{thread_id});
        if(cnt > 0){
            cnt = delete("Message", "thread_id=?", new String[]{thread_id});
            if(cnt > 0){
                //파일도 삭제해야 한다...
                File rootdir = MsgStdUtils.getFilesDir(context);
                // For thread_id "7" the prefix passed is "7_", so "17_..." files are not matched
                // by this prefix.
                File[] listFiles = MsgStdUtils.getMmsFiles(rootdir, thread_id+"_");
                for(File file : listFiles){
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
        }

        return cnt > 0;

    }

    /**
     * Columns are looked up by name, so ThreadItem.BACKUP_PROJECTION must include each one; a
     * missing name makes getColumnIndex return -1 and the read fails, leaving the rows read so far.
     */
    public ArrayList<ThreadItem> getThreads() {
        ArrayList<ThreadItem> threads = new ArrayList<ThreadItem>();
        Cursor cursor = null;

        try {
            cursor = mSQLiteDatabase.query("Thread", ThreadItem.BACKUP_PROJECTION, null, null, null, null, null);

            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do{
                    ThreadItem threadItem = new ThreadItem();
                    threadItem._id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // Thread has no thread_id column, so _id serves as the thread id that
                    // Message.thread_id refers to.
                    threadItem.thread_id = threadItem._id;
                    threadItem.body = cursor.getString(cursor.getColumnIndex("body"));
                    threadItem.date = cursor.getLong(cursor.getColumnIndex("date"));
                    threadItem.address = cursor.getString(cursor.getColumnIndex("address"));
                    threadItem.mms = cursor.getInt(cursor.getColumnIndex("mms"));
                    threadItem.type = cursor.getInt(cursor.getColumnIndex("type"));

                    threads.add(threadItem);

                    // Writes one log line per thread row read.
                    Log.e("getThreads = "+threadItem.toString());
                }while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(null != cursor)
                cursor.close();
        }

        return threads;
    }

    /**
     * No ORDER BY is given, so the row order is whatever SQLite returns. The string id is a bound
     * argument, and SQLite applies the column's integer affinity when comparing it.
     */
    public ArrayList<MessageItem> getMessages(String thread_id) {
        ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
        Cursor cursor = null;

        try {
            cursor = mSQLiteDatabase.query("Message", MessageItem.BACKUP_PROJECTION, "thread_id=?", new String[]{thread_id}, null, null, null);

            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do{
                    MessageItem messageItem = new MessageItem();
                    messageItem._id = cursor.getInt(cursor.getColumnIndex("_id"));
                    messageItem.thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
                    messageItem.body = cursor.getString(cursor.getColumnIndex("body"));
                    messageItem.date = cursor.getLong(cursor.getColumnIndex("date"));
                    messageItem.address = cursor.getString(cursor.getColumnIndex("address"));
                    messageItem.mms = cursor.getInt(cursor.getColumnIndex("mms"));
                    messageItem.type = cursor.getInt(cursor.getColumnIndex("type"));
                    messageItem.subject = cursor.getString(cursor.getColumnIndex("subject"));
                    messageItem.files = cursor.getString(cursor.getColumnIndex("files"));
                    messageItem.read = cursor.getInt(cursor.getColumnIndex("read"));

                    messages.add(messageItem);
                }while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(null != cursor)
                cursor.close();
        }

        return messages;
    }


    /**
     * current_page is zero-based and sorting is by ascending date. For page 2, limit_offset
     * becomes "date LIMIT 20 OFFSET 40", which yields the 41st through 60th messages.
     */
    public ArrayList<MessageItem> getMessages(String thread_id, int current_page){
        ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
        Cursor cursor = null;

        try {
            // LIMIT/OFFSET are appended to the ORDER BY clause for paging
            String limit_offset = String.format("date LIMIT %d OFFSET %d", PAGE_COUNT, PAGE_COUNT * current_page);
            cursor = mSQLiteDatabase.query("Message", MessageItem.BACKUP_PROJECTION, "thread_id=?", new String[]{thread_id}, null, null, limit_offset);

            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do{
                    MessageItem messageItem = new MessageItem();
                    messageItem._id = cursor.getInt(cursor.getColumnIndex("_id"));
                    messageItem.thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
                    messageItem.body = cursor.getString(cursor.getColumnIndex("body"));
                    messageItem.date = cursor.getLong(cursor.getColumnIndex("date"));
                    messageItem.address = cursor.getString(cursor.getColumnIndex("address"));
                    messageItem.mms = cursor.getInt(cursor.getColumnIndex("mms"));
                    messageItem.type = cursor.getInt(cursor.getColumnIndex("type"));
                    messageItem.subject = cursor.getString(cursor.getColumnIndex("subject"));
                    messageItem.files = cursor.getString(cursor.getColumnIndex("files"));
                    messageItem.read = cursor.getInt(cursor.getColumnIndex("read"));

                    messages.add(messageItem);
                }while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(null != cursor)
                cursor.close();
        }

        return messages;
    }

    /**
     * Reads 11 columns by position, so MmsContent.PROJECTION must keep this order. RootID is read
     * as a string here, while MessageRoot reads its RootID as an int.
     */
    public Vector<MmsContent> getMmsContentTable(String where) {
        Cursor cursor = null;

        Vector<MmsContent> MmsContentList = new Vector<MmsContent>();
        try {
            cursor = mSQLiteDatabase.query("MmsContent", MmsContent.PROJECTION, where, null, null, null, null);

            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int idx = 0;
                    MmsContent data = new MmsContent();
                    data.ContentIDX = cursor.getInt(idx++);
                    data.RootID = cursor.getString(idx++);
                    data.MediaType = cursor.getInt(idx++);
                    data.ContentType = cursor.getString(idx++);
                    data.ContentID = cursor.getString(idx++);
                    data.ContentUsage = cursor.getInt(idx++);
                    data.ServiceType = cursor.getInt(idx++);
                    data.FileName = cursor.getString(idx++);
                    data.FilePath = cursor.getString(idx++);
                    data.ReservedData1 = cursor.getString(idx++);
                    data.ReservedData2 = cursor.getString(idx++);

                    MmsContentList.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(null != cursor)
                cursor.close();
        }
        return MmsContentList;
    }

    /**
     * Reads 18 columns by position in the order of Mms.PROJECTION. Any exception is printed, and
     * the rows read so far are returned after the cursor is closed.
     */
    public Vector<Mms> getMmsTable(String where) {

        Vector<Mms> MmsList = new Vector<Mms>();

        Cursor cursor = null;

        try {
            cursor = mSQLiteDatabase.query("Mms", Mms.PROJECTION, where, null, null, null, null);

            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int idx = 0;
                    Mms data = new Mms();
                    data.IDX = cursor.getInt(idx++);
                    data.RootID = cursor.getString(idx++);
                    data.UploadEtag = cursor.getString(idx++);
                    data.ContentFile = cursor.getString(idx++);
                    data.ContentRange = cursor.getInt(idx++);
                    data.TotalContentLength = cursor.getInt(idx++);
                    data.RecvFlag = cursor.getInt(idx++);
                    data.DeliveryReport = cursor.getInt(idx++);
                    data.SenderVisibility = cursor.getInt(idx++);
                    data.ReceiverMDN = cursor.getString(idx++);
                    data.DeliveryTime = cursor.getString(idx++);
                    data.Message = cursor.getString(idx++);
                    data.Thumbnail = cursor.getString(idx++);
                    data.ContentIDs = cursor.getString(idx++);
                    data.Color = cursor.getString(idx++);
                    data.MessageID = cursor.getString(idx++);
                    data.ReservedData1 = cursor.getString(idx++);
                    data.ReservedData2 = cursor.getString(idx++);

                    MmsList.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(null != cursor)
                cursor.close();
        }
        return MmsList;
    }

}
