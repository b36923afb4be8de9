/*
 * Represents one conversation and lists conversations from the Android mms-sms provider. getItems
 * queries CONTENT_URI with PROJECTION, newest first. For multipart rows it replaces address with
 * the thread's canonical address and body with the message's text parts. getSimpleItems queries
 * CONVERSATION_URI and reads recipient ids and the snippet for each thread; for threads it treats
 * as MMS it calls MessageItem.getRecentItem instead. Instances are parcelled field by field and
 * become backup rows through getContentValues, whose keys match BACKUP_PROJECTION.
 */
package com.pribedex.shreG.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.pribedex.shreG.util.Log;
import com.pribedex.shreG.util.MsgStdUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ThreadItem implements Parcelable {

    /**
     * The //N markers are one-based, so the column marked 1 is cursor index 0. getItems reads
     * these positions directly, so their order must not change.
     */
    public static final String[] PROJECTION = new String[] {
            //1
            BaseColumns._ID,
            //2
            "thread_id",
            //3
            "address",
            //4
            "ct_t",
            //5
            "date",
            //6
            "type",
            //7
            "body"
    };

    public static final String TABLE_NAME = "Thread";
    /**
     * Same keys that getContentValues writes with isReplace true; thread_id and name have no
     * column here.
     */
    public static final String[] BACKUP_PROJECTION = new String[] {
            //1
            BaseColumns._ID,
            //2
            "address",
            //3
            "mms",
            //4
            "date",
            //5
            "type",
            //6
            "body"
    };

    /**
     * Columns for CONVERSATION_URI. getSimpleItems reads only indices 0, 1, 3, 4, 5 and 7 (_id,
     * date, recipient_ids, snippet, snippet_cs, type). The unread entries still fix the positions
     * of the columns after them.
     */
    public static final String[] CONVERSATION_PROJECTION = new String[] {
            //1
            BaseColumns._ID,
            //2
            "date",
            //3
            "message_count",
            //4
            "recipient_ids",
            //5
            "snippet",
            //6
            "snippet_cs",
            //7
            "read",
            //8
            "type",
            //9
            "error",
            //10
            "has_attachment",
    };

    public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    /**
     * This is the conversations URI with simple=true; getSimpleItems queries it with
     * CONVERSATION_PROJECTION.
     */
    public static final Uri CONVERSATION_URI = CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
    public static final Parcelable.Creator<ThreadItem> CREATOR = new Parcelable.Creator<ThreadItem>() {
        @Override
        public ThreadItem createFromParcel(Parcel parcel) {
            return new ThreadItem(parcel);
        }

        @Override
        public ThreadItem[] newArray(int size) {
            return new ThreadItem[size];
        }
    };

    public long _id;
    public long thread_id;
    public String address;
    /**
     * No method of this class sets, parcels, stores or prints this field.
     */
    public String name;
    public int mms;
    public long date;
    public int type;
    public String body;

    public ThreadItem() {}

    public ThreadItem(long _id, long thread_id, String address, int mms, long date, int type, String body) {
        this._id = _id;
        this.thread_id = thread_id;
        this.address = address;
        this.mms = mms;
        this.date = date;
        this.type = type;
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: two longs, a string, an int, a long, an int, a
     * string. name is not carried, so it arrives null.
     */
    public ThreadItem(Parcel parcel) {
        _id = parcel.readLong();
        thread_id = parcel.readLong();
        address = parcel.readString();
        mms = parcel.readInt();
        date = parcel.readLong();
        type = parcel.readInt();
        body = parcel.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(thread_id);
        dest.writeString(address);
        dest.writeInt(mms);
        dest.writeLong(date);
        dest.writeInt(type);
        dest.writeString(body);
    }

    private static byte[] getBitmapAsByte(Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        byte[] array = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            array = baos.toByteArray();
        } catch (Exception e) {

        } finally {
            try {
                baos.close();
            } catch (Exception e2) {
            }
        }
        return array;
    }

    /**
     * With isReplace true the item's _id is included, otherwise omitted. thread_id and name are
     * not written in either case.
     */
    public ContentValues getContentValues(boolean isReplace) {
        ContentValues values = new ContentValues();
        if (isReplace)
            values.put(BaseColumns._ID, _id);
        values.put("address", address);
        values.put("mms", mms);
        values.put("date", date);
        values.put("type", type);
        values.put("body", body);
        return values;
    }

    @Override
    public String toString() {
        return "ThreadItem{" +
                "_id=" + _id +
                ", thread_id=" + thread_id +
                ", address='" + address + '\'' +
                ", mms=" + mms +
                ", date='" + date + '\'' +
                ", type=" + type +
                ", body='" + body + '\'' +
                '}';
    }

    /**
     * Returns every row of the conversations URI as a ThreadItem, newest normalized_date first.
     * The list is empty when there are no rows, and partial if an exception stops the loop.
     */
    public static ArrayList<ThreadItem> getItems(Context context) {
        Cursor cursor = null;
        ArrayList<ThreadItem> list = new ArrayList<ThreadItem>();
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, null,
                    null, "normalized_date desc");
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())
                return list;
            do {
                ThreadItem item = new ThreadItem(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getString(2),
                        "application/vnd.wap.multipart.related".equals(cursor.getString(3)) ? 1 : 0,
                        cursor.getLong(4),
                        cursor.getInt(5),
                        cursor.getString(6)
                );
                // For multipart rows, address comes from the thread's canonical address and body
                // from the message's text/plain parts, with the last text part winning. A non-null
                // _data reads the text through getMmsText; otherwise the text column is used.
                if (item.mms == 1) {
                    item.address = MsgStdUtils.getCanonicalAddress(context, item.thread_id);

                    Uri uriPart = Uri.parse("content://mms/" + item._id + "/part");
                    Cursor curPart = context.getContentResolver().query(uriPart, null, null, null, null);
                    if (curPart != null && curPart.getCount() > 0) {
                        if (curPart.moveToFirst()) {
                            do {
                                String id = curPart.getString(curPart.getColumnIndex(BaseColumns._ID));
                                String ct = curPart.getString(curPart.getColumnIndex("ct"));
                                if ("text/plain".equals(ct)) {
                                    String data = curPart.getString(curPart.getColumnIndex("_data"));

                                    if (data != null) {
                                        item.body = MsgStdUtils.getMmsText(context, id);
                                    } else {
                                        item.body = curPart.getString(curPart.getColumnIndex("text"));
                                    }
                                }
                            } while (curPart.moveToNext());
                        }
                    }
                    if (curPart != null)
                        curPart.close();
                }
                list.add(item);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return list;
    }

    /**
     * Lists conversations from CONVERSATION_URI, newest date first. SMS threads need no further
     * query; threads treated as MMS cost one extra getRecentItem query each. Every item gets the
     * conversation id as both _id and thread_id.
     */
    public static ArrayList<ThreadItem> getSimpleItems(Context context) {
        Cursor cursor = null;
        ArrayList<ThreadItem> list = new ArrayList<ThreadItem>();
        try {

            cursor = context.getContentResolver().query(CONVERSATION_URI, CONVERSATION_PROJECTION, null, null, "date desc");
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())
                return list;
            do {
                long id = cursor.getLong(0);
                long date = cursor.getLong(1);
                String recipient_ids = cursor.getString(3);
                String snippet = cursor.getString(4);
                long snippet_cs = cursor.getLong(5);
                // type is read as a long and narrowed to int when the ThreadItem is built.
                long type = cursor.getLong(7);

                String address = null;
                String body = null;

                // a snippet charset of 106 marks the thread as MMS
                int mms = 0;
                if (snippet_cs == 106) {
                    mms = 1;
                }

                if (mms > 0) {
                    // Address and body are taken from the newest message of the thread, with the
                    // conversation id passed as a string; for example, thread 7 calls
                    // getRecentItem(context, "7").
                    MessageItem item = MessageItem.getRecentItem(context, String.valueOf(id));
                    address = item.address;
                    body = item.body;
                    Log.e("MessageItem = " + item.toString());
                } else {
                    // Non-MMS threads resolve recipient_ids through the String overload of
                    // getCanonicalAddress and use the snippet as the body.
                    address = MsgStdUtils.getCanonicalAddress(context, recipient_ids);
                    body = snippet;
                }
                ThreadItem item = new ThreadItem(id, id, address, mms , date, (int)type, body);
                list.add(item);
                Log.e("ThreadItem = " + item.toString());

            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return list;
    }
}
