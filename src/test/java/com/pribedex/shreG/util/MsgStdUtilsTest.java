/*
 * Tests MsgStdUtils and BackupManager against the telephony provider that Device sets up before
 * each test, which also empties the backup folder. Each test seeds rows or files, calls one
 * method, and checks the result. The checks read the provider, Robolectric's SmsManager shadow, or
 * files under FILE_PATH.
 */
package com.pribedex.shreG.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;

import com.pribedex.shreG.Device;
import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.backup.BackupManager;
import com.pribedex.shreG.model.MessageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgStdUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.registerTelephony();
    }

    /**
     * Adds a backup thread and one message whose files column names a single picture, and creates
     * that picture file; for example, (7, 1) gives the file 7_1_1.
     */
    private static void backupMessageWithPicture(BackupManager bm, long threadId, long messageId) throws Exception {
        ContentValues thread = new ContentValues();
        thread.put("_id", threadId);
        thread.put("address", "555" + threadId);
        bm.insert("Thread", thread);
        ContentValues message = new ContentValues();
        message.put("thread_id", threadId);
        message.put("files", threadId + "_" + messageId + "_1,");
        bm.insert("Message", message);
        assertTrue(new File(MessageApplication.FILE_PATH, threadId + "_" + messageId + "_1").createNewFile());
    }

    @Test
    public void removingBackupThread7LeavesThread17sPictures() throws Exception {
        BackupManager bm = BackupManager.getInstance();
        bm.open(context);
        try {
            backupMessageWithPicture(bm, 7, 1);
            // Thread 17's file 17_2_1 contains 7_, the start of thread 7's file name, so the test
            // checks that only the exact thread's file is removed.
            backupMessageWithPicture(bm, 17, 2);

            assertTrue(bm.removeThread(context, "7"));
        } finally {
            // close runs even when insert or removeThread throws, so the singleton is not left
            // open.
            bm.close();
        }

        assertFalse(new File(MessageApplication.FILE_PATH, "7_1_1").exists());
        assertTrue(new File(MessageApplication.FILE_PATH, "17_2_1").exists());
    }

    @Test
    public void replyLongerThanOneSmsReachesSmsManagerWhole() {
        StringBuilder text = new StringBuilder();
        // Words 0 to 9 add 6 characters each and words 10 to 39 add 7, so the text has 60 + 210 =
        // 270 characters, more than one SMS holds.
        for (int i = 0; i < 40; i++) {
            text.append("word").append(i).append(' ');
        }

        MsgStdUtils.sendMessage(context, "5551234", text.toString());

        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        List<String> parts = shadowOf(smsManager).getLastSentMultipartTextMessageParams().getParts();
        assertEquals(2, parts.size());
        // Joining the parts must give back the exact text, so splitting may neither drop nor add
        // characters.
        assertEquals(text.toString(), String.join("", parts));
    }

    @Test
    public void recentMmsIsNullWhenOnlySmsWasReceived() {
        Device.sms("5551234", "hello", System.currentTimeMillis(), Device.INBOX);

        // With only an SMS in the provider, asking for the newest MMS must give null rather than
        // that SMS.
        assertNull(MsgStdUtils.getRecentMessage(context, true));
    }

    @Test
    public void mmsTextKeptInAFileIsReadFromItsPart() {
        // The MMS gets no text or picture part here; its only text part is added next, with the
        // content in _data instead of text.
        long id = Device.mms("5551234", null, null, System.currentTimeMillis());
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("_data", "from a file".getBytes(StandardCharsets.UTF_8));
        context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), part);

        MessageItem item = MsgStdUtils.getRecentMessage(context, true);

        assertEquals("from a file", item.body);
        // The address comes from the addr row that Device.mms writes for the sender.
        assertEquals("5551234", item.address);
    }
}
