/*
 * Stand-in for the phone's telephony provider (a device's part, which Robolectric lacks): the
 * content://sms, content://mms and content://mms-sms authorities over an in-memory SQLite
 * database, with the phone's column names, serving only what this app asks of them. The app's
 * manifest doesn't declare it; tests and the start register it for the three authorities.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
    private static final int SMS = 1, SMS_INBOX = 2, SMS_ID = 3, MMS = 4, MMS_INBOX = 5, MMS_ID = 6,
            MMS_PART = 7, MMS_ADDR = 8, PART_ID = 9, CANONICAL_ADDRESSES = 10, CONVERSATIONS = 11,
            CONVERSATION = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "inbox", SMS_INBOX);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "inbox", MMS_INBOX);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MMS_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        MATCHER.addURI("mms", "part/#", PART_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
    }

    /**
     * The conversations view fixes type and error at 0, whereas on a phone error flags a
     * conversation that holds a failed message.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, subject TEXT, body TEXT, protocol INTEGER)",
        // MMS dates are in seconds, as on a phone.
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, sub TEXT, ct_t TEXT)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)",
        // Every message of every conversation, SMS and MMS alike.
        "CREATE VIEW msgs AS SELECT _id, thread_id, address, NULL AS ct_t, date AS normalized_date, read,"
                + " type, subject, body, NULL AS msg_box, protocol, person, status, body AS snippet,"
                + " 0 AS snippet_cs FROM sms"
                + " UNION ALL SELECT _id, thread_id, NULL, ct_t, date * 1000, read, NULL, sub, NULL, msg_box,"
                + " NULL, NULL, NULL, (SELECT text FROM part WHERE mid = pdu._id AND ct = 'text/plain'),"
                + " 106 FROM pdu",
        "CREATE VIEW conversations AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids,"
                + " (SELECT MAX(normalized_date) FROM msgs WHERE thread_id = t._id) AS date,"
                + " (SELECT COUNT(*) FROM msgs WHERE thread_id = t._id) AS message_count,"
                + " (SELECT snippet FROM msgs WHERE thread_id = t._id ORDER BY normalized_date DESC LIMIT 1) AS snippet,"
                + " (SELECT snippet_cs FROM msgs WHERE thread_id = t._id ORDER BY normalized_date DESC LIMIT 1) AS snippet_cs,"
                + " (SELECT MIN(read) FROM msgs WHERE thread_id = t._id) AS read, 0 AS type, 0 AS error,"
                + " EXISTS (SELECT 1 FROM part JOIN pdu ON part.mid = pdu._id"
                + " WHERE pdu.thread_id = t._id AND part.ct NOT LIKE 'text/%') AS has_attachment"
                + " FROM threads t WHERE EXISTS (SELECT 1 FROM msgs WHERE thread_id = t._id)",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table of a URI and the column=value that the URI itself restricts it to, if any.
     */
    private static String[] route(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case SMS: return new String[] { "sms", null, null };
            case SMS_INBOX: return new String[] { "sms", "type", "1" };
            case SMS_ID: return new String[] { "sms", "_id", path.get(0) };
            case MMS: return new String[] { "pdu", null, null };
            case MMS_INBOX: return new String[] { "pdu", "msg_box", "1" };
            case MMS_ID: return new String[] { "pdu", "_id", path.get(0) };
            case MMS_PART: return new String[] { "part", "mid", path.get(0) };
            case MMS_ADDR: return new String[] { "addr", "msg_id", path.get(0) };
            case PART_ID: return new String[] { "part", "_id", path.get(1) };
            case CANONICAL_ADDRESSES: return new String[] { "canonical_addresses", null, null };
            case CONVERSATIONS: return new String[] { "conversations", null, null };
            case CONVERSATION: return new String[] { "msgs", "thread_id", path.get(1) };
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(String[] route, String selection) {
        return route[1] == null ? selection : DatabaseUtils.concatenateWhere(route[1] + "=?", selection);
    }

    private static String[] whereArgs(String[] route, String[] selectionArgs) {
        if (route[1] == null) {
            return selectionArgs;
        }
        String[] key = { route[2] };
        return selectionArgs == null ? key : DatabaseUtils.appendSelectionArgs(key, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(route[0]);
        return qb.query(mHelper.getReadableDatabase(), projection, where(route, selection),
                whereArgs(route, selectionArgs), null, null, sortOrder);
    }

    /**
     * Nothing here calls notifyChange, so observers registered on these URIs hear of no insert,
     * update or delete, unlike the phone's providers, which notify them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (route[1] != null) {
            row.put(route[1], route[2]);
        }
        byte[] bytes = null;
        if (row.get("_data") instanceof byte[]) {
            // A part's bytes are kept in a file, and _data holds its path, as on a phone.
            bytes = row.getAsByteArray("_data");
            row.remove("_data");
        }
        if ("sms".equals(route[0]) && !row.containsKey("thread_id")) {
            row.put("thread_id", getOrCreateThreadId(db, row.getAsString("address")));
        }
        long id = db.insert(route[0], null, row);
        if (bytes != null) {
            File file = new File(getContext().getFilesDir(), "mms_part_" + id);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ContentValues data = new ContentValues();
            data.put("_data", file.getAbsolutePath());
            db.update("part", data, "_id=?", new String[] { String.valueOf(id) });
        }
        if (MATCHER.match(uri) == MMS_ADDR) {
            // An MMS joins the conversation of its first address.
            ContentValues thread = new ContentValues();
            thread.put("thread_id", getOrCreateThreadId(db, row.getAsString("address")));
            db.update("pdu", thread, "_id=? AND thread_id IS NULL", new String[] { route[2] });
        }
        return ContentUris.withAppendedId(uri, id);
    }

    private static long getOrCreateThreadId(SQLiteDatabase db, String address) {
        String addressId = String.valueOf(findOrInsert(db, "canonical_addresses", "address", address));
        return findOrInsert(db, "threads", "recipient_ids", addressId);
    }

    /**
     * A match needs the stored string to equal the value exactly, so two spellings of one phone
     * number get separate canonical addresses and threads here; the phone compares phone numbers
     * loosely when it looks up an address.
     */
    private static long findOrInsert(SQLiteDatabase db, String table, String column, String value) {
        Cursor c = db.query(table, new String[] { "_id" }, column + "=?", new String[] { value }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        return mHelper.getWritableDatabase().update(route[0], values, where(route, selection),
                whereArgs(route, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (MATCHER.match(uri) == MMS_ID) {
            db.delete("part", "mid=?", new String[] { route[2] });
            db.delete("addr", "msg_id=?", new String[] { route[2] });
        }
        return db.delete(route[0], where(route, selection), whereArgs(route, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { "_data" }, null, null, null);
        try {
            if (MATCHER.match(uri) != PART_ID || !c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored and the part's file always opens read-only, whereas the
            // phone's provider opens it in the mode asked for.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the phone's providers report a MIME type for their message URIs.
        return null;
    }
}
