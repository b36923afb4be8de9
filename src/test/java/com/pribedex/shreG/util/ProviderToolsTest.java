/*
 * Runs MsgUtils, ObjectManager, XTParser and MmsManager against MakerProvider, an in-memory SQLite
 * provider registered under MessageDefine.AUTHORITY. Its tables take their columns from the record
 * classes' PROJECTION arrays. The backup tests write into folder DIR under FILE_PATH, delete the
 * table rows, and restore from the XML file that backupFile locates. They then check which rows
 * came back. setUp empties FILE_PATH through registerTelephony, so no backup files survive from an
 * earlier test.
 */
package com.pribedex.shreG.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Xml;

import com.pribedex.shreG.Device;
import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.db.record.MessageRoot;
import com.pribedex.shreG.db.record.Mms;
import com.pribedex.shreG.db.record.MmsContent;
import com.pribedex.shreG.message.MessageDefine;
import com.pribedex.shreG.message.MmsManager;
import com.pribedex.shreG.parser.XTParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/** The tools written for the phone maker's message provider, on a small copy of its tables. */
@RunWith(RobolectricTestRunner.class)
public class ProviderToolsTest {
    /**
     * DIR is the folder name passed to the backup and profile calls; backupFile builds the restore
     * paths from it, so both sides must use the same value.
     */
    private static final String DIR = "20261217";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The maker's provider: tables message, mms and mms_contents, one a path. */
    public static class MakerProvider extends ContentProvider {
        /**
         * A null path makes an in-memory database, so its tables exist only for this provider
         * instance, which setUp registers anew for each test.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Columns are listed without types, which SQLite accepts, so a column can store any
            // value, including the bytes of AppSpecificData.
            db.execSQL("create table message (" + String.join(",", MessageRoot.PROJECTION) + ")");
            db.execSQL("create table mms (" + String.join(",", Mms.PROJECTION) + ")");
            db.execSQL("create table mms_contents (" + String.join(",", MmsContent.PROJECTION) + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first path segment of the URI is the table name, so each MessageDefine URI must
            // name a table as its first segment.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new rowid is appended to the URI; a failed insert returns -1, which then becomes
            // the last segment.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        Device.registerTelephony();
        Robolectric.setupContentProvider(MakerProvider.class, MessageDefine.AUTHORITY);
    }

    private int count(Uri uri) {
        // A null projection returns every column; try-with-resources closes the cursor after it is
        // counted.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static String backupFile(String name) {
        return MessageApplication.FILE_PATH + File.separator + DIR + File.separator + name;
    }

    @Test
    public void messageBackupRestoresMarkupAndAppDataFromItsFolder() {
        ContentValues row = new ContentValues();
        row.put("RootID", 1);
        row.put("Display", "5551234");
        // The ampersand and less-than sign check that backup escapes markup and restore decodes it
        // again.
        row.put("Title", "Tom & Jerry <3");
        row.put("AppSpecificData", "app data".getBytes());
        resolver.insert(MessageDefine.MESSAGE_URI, row);

        assertTrue(MsgUtils.backupMessageRootTableToXML(RuntimeEnvironment.getApplication(), "5551234", DIR, new Vector<Integer>()));
        // The rows are cleared so that anything found afterwards can only have come from the
        // restored file.
        resolver.delete(MessageDefine.MESSAGE_URI, null, null);
        MsgUtils.restoreMessage(RuntimeEnvironment.getApplication(), backupFile("messageroot.xml"));

        try (Cursor c = resolver.query(MessageDefine.MESSAGE_URI, new String[] { "Title", "AppSpecificData" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Tom & Jerry <3", c.getString(0));
            assertEquals("app data", c.getString(1));
        }
    }

    @Test
    public void mmsContentBackupReportsAnUncopiedAttachmentAndRestoresIntoTheContentTable() {
        ContentValues row = new ContentValues();
        row.put("ContentIDX", 1);
        row.put("RootID", "1");
        row.put("MediaType", 2);
        row.put("FileName", "a.jpg");
        row.put("FilePath", "/data/mms/receive/a.jpg");
        resolver.insert(MessageDefine.MMS_CONTENTS_URI, row);

        // Not rooted: the picture cannot be copied.
        assertFalse(MsgUtils.backupMmsContentTable(RuntimeEnvironment.getApplication(), null, DIR));
        resolver.delete(MessageDefine.MMS_CONTENTS_URI, null, null);
        MsgUtils.restoreMmsContent(RuntimeEnvironment.getApplication(), backupFile("mmscontent.xml"));

        // Restore refills only mms_contents: its one row comes back and the message table stays
        // empty.
        assertEquals(1, count(MessageDefine.MMS_CONTENTS_URI));
        assertEquals(0, count(MessageDefine.MESSAGE_URI));
    }

    @Test
    public void restoreFromAFolderWithoutTheFileRestoresNothing() {
        // The folder exists but holds no messageroot.xml, so restore must finish without throwing
        // and insert nothing.
        assertTrue(new File(MessageApplication.FILE_PATH, DIR).mkdir());

        MsgUtils.restoreMessage(RuntimeEnvironment.getApplication(), backupFile("messageroot.xml"));

        assertEquals(0, count(MessageDefine.MESSAGE_URI));
    }

    @Test
    public void profileKeepsANameWithAnApostrophe() throws Exception {
        // The name holds an apostrophe and an ampersand, the characters that must survive being
        // written as an XML attribute.
        assertTrue(MsgUtils.saveProfile(RuntimeEnvironment.getApplication(), DIR, DIR, 3, 1, "O'Brien & Co", "5551234"));

        XmlPullParser parser = Xml.newPullParser();
        try (FileInputStream in = new FileInputStream(backupFile(MsgUtils.PROFILE_XML))) {
            parser.setInput(in, "UTF8");
            // The first nextTag reaches the root element and the second reaches its first child,
            // whose name attribute is read.
            parser.nextTag();
            parser.nextTag();
            assertEquals("O'Brien & Co", parser.getAttributeValue(null, "name"));
        }
    }

    @Test
    public void objectFilesSaveAndLoadTheRecordsOnlyAndReportAFailedSave() {
        ObjectManager objects = new ObjectManager();
        objects.setPath(MessageApplication.FILE_PATH);
        Vector<MessageRoot> rows = new Vector<MessageRoot>();
        rows.add(new MessageRoot());
        rows.get(0).Title = "hello";
        // RawSmsPdu is set beside Title so the saved record holds a byte array as well as a
        // string.
        rows.get(0).RawSmsPdu = new byte[] { 1, 2 };

        assertTrue(objects.save("rows", rows));
        assertEquals("hello", ((Vector<MessageRoot>) objects.load("rows")).get(0).Title);
        // Saving an object that is not a record vector still reports true, but loading it gives
        // null.
        assertTrue(objects.save("other", new File("x")));
        assertNull(objects.load("other"));

        // FILE_PATH/missing was never created, so the save cannot write and must report false.
        objects.setPath(MessageApplication.FILE_PATH + "/missing");
        assertFalse(objects.save("rows", rows));
    }

    @Test
    public void mmsTextKeepsItsEscapedCharacters() throws Exception {
        File xt = new File(MessageApplication.FILE_PATH, "text.xt");
        try (FileOutputStream out = new FileOutputStream(xt)) {
            // The file is written in EUC-KR with escaped entities, which the parser must decode to
            // a < b & c.
            out.write("<xt><t>a &lt; b &amp; c</t></xt>".getBytes("EUC-KR"));
        }

        XTParser parser = new XTParser();

        assertTrue(parser.parsingXML(xt.getPath()));
        assertEquals("a < b & c", parser.getText());
    }

    @Test
    public void mmsListCarriesEachMessagesParts() {
        ContentValues mms = new ContentValues();
        mms.put("IDX", 1);
        // The mms row and the content row share RootID 7, which is how run attaches the part to
        // its message.
        mms.put("RootID", "7");
        mms.put("Message", "hi");
        resolver.insert(MessageDefine.MMS_URI, mms);
        ContentValues part = new ContentValues();
        part.put("RootID", "7");
        part.put("MediaType", 2);
        part.put("FilePath", "/data/mms/receive/a.jpg");
        part.put("FileName", "a.jpg");
        resolver.insert(MessageDefine.MMS_CONTENTS_URI, part);

        Vector<MmsManager.MmsItem> items = MmsManager.getInstance().run(RuntimeEnvironment.getApplication());

        assertEquals(1, items.size());
        // There is one message with exactly one part, whose media type and file path come from the
        // mms_contents row.
        assertEquals(1, items.get(0).mDetailList.size());
        assertEquals(2, items.get(0).mDetailList.get(0).mediatype);
        assertEquals("/data/mms/receive/a.jpg", items.get(0).mDetailList.get(0).filepath);
    }
}
