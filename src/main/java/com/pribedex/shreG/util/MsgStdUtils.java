/*
 * Wraps the telephony content provider in static helpers. They read the newest inbox SMS or MMS as
 * a MessageItem, mark or delete single messages, resolve conversation and MMS sender addresses,
 * read MMS text and picture parts, send text and list saved picture files. An MMS takes three
 * kinds of query: its message row, its part rows (text inline or in a part file, picture ids
 * collected) and its addr rows for the sender. Lookups that find no row give null instead of
 * throwing.
 */
package com.pribedex.shreG.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.model.MessageItem;
import com.pribedex.shreG.model.ThreadItem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes the messages in the phone's telephony provider (content://sms, content://mms
 * and content://mms-sms).
 */
public class MsgStdUtils {

    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    public static final Uri MMS_URI = Uri.parse("content://mms");
    public static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");
    public static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

    // The sender's row in content://mms/<id>/addr.
    private static final String MMS_ADDRESS_TYPE_FROM = "137";

    /**
     * The newest received SMS, or MMS when isMms is set; null when there is none.
     */
    public static MessageItem getRecentMessage(Context context, boolean isMms) {
        ContentResolver resolver = context.getContentResolver();
        MessageItem item = null;
        Cursor cursor = null;
        try {
            if (isMms) {
                // The sort string carries LIMIT 1, so the provider returns at most the single
                // newest inbox row.
                cursor = resolver.query(MMS_INBOX_URI,
                        new String[] { BaseColumns._ID, "thread_id", "date", "read", "msg_box", "sub" },
                        null, null, "date DESC LIMIT 1");
                // On an empty inbox moveToFirst is false and item stays null.
                if (cursor != null && cursor.moveToFirst()) {
                    // The MMS row id keys both the part query and the sender query below.
                    long id = cursor.getLong(0);
                    List<String> bitmaps = new ArrayList<String>();
                    String body = readMmsParts(context, id, bitmaps);
                    // MMS dates are in seconds.
                    item = new MessageItem(id, cursor.getLong(1), getAddressNumber(context, id), 1,
                            cursor.getLong(2) * 1000, cursor.getInt(3), cursor.getInt(4),
                            cursor.getString(5), body, bitmaps);
                }
            } else {
                cursor = resolver.query(SMS_INBOX_URI,
                        new String[] { BaseColumns._ID, "thread_id", "address", "date", "read", "type", "subject", "body" },
                        null, null, "date DESC LIMIT 1");
                if (cursor != null && cursor.moveToFirst()) {
                    // Columns are read by their position in the projection above, so a change to
                    // that array needs these indexes changed too. SMS dates are already in
                    // milliseconds and go in unchanged, while the MMS branch multiplies by 1000:
                    // 1500 s becomes 1,500,000 ms.
                    item = new MessageItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), 0,
                            cursor.getLong(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getString(6), cursor.getString(7));
                }
            }
        } finally {
            // Runs on both branches and also when a query throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns the text of the MMS and adds the ids of its image parts to bitmaps.
     */
    private static String readMmsParts(Context context, long mmsId, List<String> bitmaps) {
        String body = null;
        Cursor part = context.getContentResolver().query(Uri.parse("content://mms/" + mmsId + "/part"),
                new String[] { BaseColumns._ID, "ct", "text", "_data" }, null, null, null);
        // A null cursor leaves body null and bitmaps unchanged.
        if (part == null) {
            return null;
        }
        try {
            while (part.moveToNext()) {
                String ct = part.getString(1);
                if ("text/plain".equals(ct)) {
                    // A part with no _data file keeps its text in the text column; otherwise the
                    // text is read from the part file. When there are several text parts, the last
                    // one read wins.
                    body = part.isNull(3) ? part.getString(2) : getMmsText(context, part.getString(0));
                } else if (ct != null && ct.startsWith("image/")) {
                    // Only the part id is kept; it is the key that getMmsImage and getMmsText
                    // take.
                    bitmaps.add(part.getString(0));
                }
            }
        } finally {
            part.close();
        }
        return body;
    }

    /**
     * Sends the text, divided into parts when it is longer than one SMS.
     */
    public static void sendMessage(Context context, String address, String message) {
        // Sends through the SMS manager of the default SMS subscription.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        ArrayList<String> parts = smsManager.divideMessage(message);
        // divideMessage gives one part for text that fits a single SMS, which goes out as plain
        // text. Longer text goes out as a multipart message. Neither path passes sent or delivery
        // intents.
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(address, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(address, null, message, null, null);
        }
    }

    public static void setUnreadFlag(Context context, long id, boolean isMms) {
        ContentValues values = new ContentValues();
        // Writes read = 1 on the row in the SMS or MMS table that isMms picks.
        values.put("read", 1);
        context.getContentResolver().update(getMessageUri(id, isMms), values, null, null);
    }

    public static void setUnreadFlag(Context context, MessageItem item) {
        setUnreadFlag(context, item._id, item.isMms);
    }

    public static void deleteMessage(Context context, MessageItem item) {
        context.getContentResolver().delete(getMessageUri(item._id, item.isMms), null, null);
    }

    private static Uri getMessageUri(long id, boolean isMms) {
        return Uri.withAppendedPath(isMms ? MMS_URI : SMS_URI, String.valueOf(id));
    }

    /**
     * The address of a conversation, from its recipient ids.
     */
    public static String getCanonicalAddress(Context context, long threadId) {
        String recipientIds = null;
        // Looks up the conversation row by its id. A missing row or cursor leaves recipientIds
        // null, which the other overload turns into a null address.
        Cursor cursor = context.getContentResolver().query(ThreadItem.CONVERSATION_URI,
                new String[] { "recipient_ids" }, BaseColumns._ID + "=?",
                new String[] { String.valueOf(threadId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                recipientIds = cursor.getString(0);
            }
            cursor.close();
        }
        return getCanonicalAddress(context, recipientIds);
    }

    /**
     * The address behind the first of a conversation's space-separated recipient ids.
     */
    public static String getCanonicalAddress(Context context, String recipientIds) {
        if (TextUtils.isEmpty(recipientIds)) {
            return null;
        }
        // Trimming first keeps a leading space from giving an empty first id: " 12 15" gives "12",
        // which is then looked up by _id in canonical-addresses.
        String firstId = recipientIds.trim().split(" ")[0];
        return queryFirstString(context, CANONICAL_ADDRESSES_URI, "address",
                BaseColumns._ID + "=?", firstId);
    }

    /**
     * The sender of an MMS.
     */
    public static String getAddressNumber(Context context, long mmsId) {
        // Picks the addr row whose type is MMS_ADDRESS_TYPE_FROM; the result is null when the MMS
        // has no such row.
        return queryFirstString(context, Uri.parse("content://mms/" + mmsId + "/addr"), "address",
                "type=?", MMS_ADDRESS_TYPE_FROM);
    }

    /**
     * Returns the column from the first matching row only, or null when there is no row or no
     * cursor. The selection must take exactly one argument.
     */
    private static String queryFirstString(Context context, Uri uri, String column, String selection, String arg) {
        String value = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection,
                new String[] { arg }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * The text of an MMS part kept in a file.
     */
    public static String getMmsText(Context context, String partId) {
        InputStream is = null;
        try {
            is = openPart(context, partId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream in 4096-byte chunks into memory and then decodes the whole buffer
            // as UTF-8 at once. A multibyte character split across two chunks is therefore still
            // decoded whole.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A read failure is logged and reported as null; the finally block still closes the
            // stream.
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * The picture of an MMS part, or null when it can't be read.
     */
    public static Bitmap getMmsImage(Context context, String partId) {
        InputStream is = null;
        try {
            is = openPart(context, partId);
            // decodeStream gives null for data it can't decode, so a caller gets null both for
            // that and for an IOException.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    private static InputStream openPart(Context context, String partId) throws IOException {
        return context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + partId));
    }

    public static void saveBitmapToFileCache(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            // PNG is lossless, so the quality of 100 has no effect. A file that can't be opened is
            // only logged, and no exception reaches the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Close errors are logged and swallowed, so a finally block never replaces the method's
     * result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The backup folder, where the MMS pictures are saved.
     */
    public static File getFilesDir(Context context) {
        // The path comes from MessageApplication.FILE_PATH, which the application sets and creates
        // in onCreate.
        return new File(MessageApplication.FILE_PATH);
    }

    /**
     * The files in dir whose names start with prefix; never null.
     */
    public static File[] getMmsFiles(File dir, final String prefix) {
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // Matching is a plain prefix test: the prefix "2_" takes "2_17_1" but not
                // "12_17_1".
                return name.startsWith(prefix);
            }
        });
        // listFiles gives null when dir is not a directory or can't be read. An empty array takes
        // its place so that callers can loop without a check.
        return files == null ? new File[0] : files;
    }
}
