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
import java.util.List;

public class MessageItem implements Parcelable {
    /**
     * Columns for the per-conversation query. The //N markers are one-based, so the column marked
     * 1 is read with cursor index 0 and msg_box (marked 10) with index 9. Reordering entries would
     * shift every positional getLong/getString call in getItems and getRecentItem.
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
            "normalized_date",
            //6
            "read",
            //7
            "type",
            //8
            "subject",
            //9
            "body",
            //10
            "msg_box",
            //11
            "protocol",
            //12
            "person",
            //13
            "status"
    };


    /**
     * Names the same ten keys that getContentValues writes when isReplace is true; when isReplace
     * is false, _id is left out.
     */
    public static final String[] BACKUP_PROJECTION = new String[] {
            //1
            BaseColumns._ID,
            //2
            "thread_id",
            //3
            "address",
            //4
            "date",
            //5
            "type",
            //6
            "subject",
            //7
            "body",
            //8
            "read",
            //9
            "mms",
            //10
            "files"
    };

    public static final String TABLE_NAME = "Message";
    /**
     * Rebuilds items through the Parcel constructor, so unparcelling depends on the field order in
     * writeToParcel.
     */
    public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel parcel) {
            return new MessageItem(parcel);
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };

    public long _id;
    public long thread_id;
    public String address;
    /**
     * Set by getItems and getRecentItem to 1 when the provider row's ct_t equals the multipart
     * MIME type, else 0.
     */
    public int mms;
    public long date;
    public int read;
    public int type;
    public String subject;
    public String body;
    /**
     * Starts as an empty string rather than null; no method of this class assigns it afterwards,
     * so getContentValues stores that empty string unless a caller changes it.
     */
    public String files = "";
    /**
     * Holds MMS image part ids (the part rows' _id values), not image data. Only getItems fills it
     * from the provider; it stays null for SMS rows and for MMS rows whose part query has no rows.
     */
    public List<String> bitmaps;
    /**
     * Set true only by the ten-argument constructor. getItems and getRecentItem use the
     * nine-argument one and mark MMS through mms instead.
     */
    public boolean isMms = false;
    public boolean isChecked = false;
    public boolean isMore = false;

    public MessageItem(){}

    public MessageItem(long _id, long thread_id, String address, int mms, long date, int read, int type,
                       String subject, String body) {
        this._id = _id;
        this.thread_id = thread_id;
        this.address = address;
        this.mms = mms;
        this.date = date;
        this.read = read;
        this.type = type;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Must read in exactly the order writeToParcel writes: two longs, a string, an int, a long,
     * two ints, two strings, then the list. files, isMms, isChecked and isMore are not parcelled
     * and come back at their defaults.
     */
    public MessageItem(Parcel parcel) {
        _id = parcel.readLong();
        thread_id = parcel.readLong();
        address = parcel.readString();
        mms = parcel.readInt();
        date = parcel.readLong();
        read = parcel.readInt();
        type = parcel.readInt();
        subject = parcel.readString();
        body = parcel.readString();
        // readList fills a list supplied by the caller, so an empty one has to exist before the
        // call.
        bitmaps = new ArrayList<String>();
        parcel.readList(bitmaps, String.class.getClassLoader());
    }

    public MessageItem(long _id, long thread_id, String address, int mms, long date, int read,
                       int type, String subject, String body, List<String> bitmaps) {
        this(_id, thread_id, address, mms, date, read, type, subject, body);
        isMms = true;
        this.bitmaps = bitmaps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(thread_id);
        dest.writeString(address);
        dest.writeInt(mms);
        dest.writeLong(date);
        dest.writeInt(read);
        dest.writeInt(type);
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeList(bitmaps);
    }

    /**
     * Encodes the bitmap as PNG at quality 100 into memory. If an exception occurs before
     * toByteArray runs, null is returned.
     */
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

    @Override
    public String toString() {
        return "MessageItem{" +
                "_id=" + _id +
                ", thread_id=" + thread_id +
                ", date=" + date +
                ", mms=" + mms +
                ", read=" + read +
                ", type=" + type +
                ", address='" + address + '\'' +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                ", files='" + files + '\'' +
                ", bitmaps=" + bitmaps +
                ", isMms=" + isMms +
                ", isChecked=" + isChecked +
                ", isMore=" + isMore +
                '}';
    }


    /**
     * Builds a backup row. With isReplace true the current _id is included so the stored row keeps
     * this object's key; with false _id is omitted. bitmaps, isMms, isChecked and isMore are not
     * stored.
     */
    public ContentValues getContentValues(boolean isReplace) {
        ContentValues values = new ContentValues();
        if (isReplace)
            values.put(BaseColumns._ID, _id);
        values.put("thread_id", thread_id);
        values.put("address", address);
        values.put("mms", mms);
        values.put("date", date);
        values.put("read", read);
        values.put("type", type);
        values.put("subject", subject);
        values.put("body", body);
        values.put("files", files);
        return values;
    }

    /**
     * Returns the messages of the conversation thread_id, sorted by normalized_date with ties
     * broken by ascending _id. The list is empty when the query yields no rows; if an exception
     * occurs, the items added before it are still returned.
     */
    public static ArrayList<MessageItem> getItems(Context context, String thread_id) {
        Cursor cursor = null;
        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        try {
            Uri uri = Uri.withAppendedPath(ThreadItem.CONTENT_URI, thread_id);
            cursor = context.getContentResolver().query(uri, PROJECTION, null,
                    null, "normalized_date, _id ASC");
            // Returning here still runs the finally block, so a non-null cursor is closed.
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())
                return list;
            do {

                MessageItem item = new MessageItem(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getString(2),
                        "application/vnd.wap.multipart.related".equals(cursor.getString(3)) ? 1 : 0,
                        cursor.getLong(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getString(7),
                        cursor.getString(8)
                );
                // For MMS rows the type column is replaced by msg_box (index 9). The address comes
                // from the thread's canonical address instead of the address column.
                if (item.mms == 1) {
                    item.type = cursor.getInt(9);
                    item.address = MsgStdUtils.getCanonicalAddress(context, item.thread_id);
                    List<String> pics = new ArrayList<String>();

                    Uri uriPart = Uri.parse("content://mms/" + item._id + "/part");
                    Cursor curPart = context.getContentResolver().query(uriPart, null, null, null, null);
                    if (curPart != null && curPart.getCount() > 0) {
                        if (curPart.moveToFirst()) {
                            do {
                                String partID = curPart.getString(curPart.getColumnIndex(BaseColumns._ID));
                                String ct = curPart.getString(curPart.getColumnIndex("ct"));
                                // If several text/plain parts exist, the last one visited
                                // overwrites body. A non-null _data column sends the read through
                                // getMmsText with the part id; otherwise the text column is used
                                // directly.
                                if ("text/plain".equals(ct)) {
                                    String data = curPart.getString(curPart.getColumnIndex("_data"));
                                    if (data != null) {
                                        item.body = MsgStdUtils.getMmsText(context, partID);
                                    } else {
                                        item.body = curPart.getString(curPart.getColumnIndex("text"));
                                    }
                                } else if ("image/jpeg".equals(ct) || "image/bmp".equals(ct) ||
                                        "image/gif".equals(ct) || "image/jpg".equals(ct) ||
                                        "image/png".equals(ct) ) {
                                    // images are kept as part ids
                                    pics.add(partID);
                                } else if (ct != null && ct.startsWith("video/")) {
                                    Log.e("type = " + ct);
                                }
                            } while (curPart.moveToNext());
                            // Assigned only when the part cursor had a first row, so an MMS with
                            // no parts keeps bitmaps null.
                            item.bitmaps = pics;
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
     * Returns only the newest message of thread_id. It returns null when the query has no rows or
     * fails before the item is built. Unlike getItems, it collects no image part ids and leaves
     * bitmaps null.
     */
    public static MessageItem getRecentItem(Context context, String thread_id) {
        MessageItem item = null;
        Cursor cursor = null;
        try {

            Uri uri = Uri.withAppendedPath(ThreadItem.CONTENT_URI, thread_id);

            cursor = context.getContentResolver().query(uri, PROJECTION,
                    null,
                    null, "normalized_date DESC LIMIT 1");
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst())
                return item;

            item = new MessageItem(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getString(2),
                    "application/vnd.wap.multipart.related".equals(cursor.getString(3)) ? 1 : 0,
                    cursor.getLong(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getString(7),
                    cursor.getString(8)
            );
            if (item.mms == 1) {
                item.type = cursor.getInt(9);
                // Here the address is looked up by the message _id, not by thread_id as in
                // getItems.
                item.address = MsgStdUtils.getAddressNumber(context, item._id);

                Uri uriPart = Uri.parse("content://mms/" + item._id + "/part");
                Cursor curPart = context.getContentResolver().query(uriPart, null, null, null, null);
                if (curPart != null && curPart.getCount() > 0) {
                    if (curPart.moveToFirst()) {
                        do {
                            String partID = curPart.getString(curPart.getColumnIndex(BaseColumns._ID));
                            String ct = curPart.getString(curPart.getColumnIndex("ct"));
                            if ("text/plain".equals(ct)) {
                                String data = curPart.getString(curPart.getColumnIndex("_data"));
                                if (data != null) {
                                    item.body = MsgStdUtils.getMmsText(context, partID);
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

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return item;
    }
}
