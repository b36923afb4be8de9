/*
 * Robolectric tests for the main screen: the Phone and Backup pages, a conversation or the
 * settings shown in place of the pages, and backing up and removing conversations. Tests fill the
 * telephony provider through Device and the backup database through BackupManager. Each test
 * starts the activity from the launcher intent and waits until both pages have loaded. Rows are
 * built straight from the list adapters, and menu items run through each fragment's action mode.
 * The serial AsyncTask executor can be held and drained, so a test can close the screen or leave a
 * conversation while background work is pending.
 */
package com.pribedex.shreG.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pribedex.shreG.Device;
import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.R;
import com.pribedex.shreG.backup.BackupManager;
import com.pribedex.shreG.contact.ContactsCache;
import com.pribedex.shreG.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FRIEND = "5551234";
    private static final String OTHER = "5559876";
    /**
     * One day in milliseconds. t0 floors the epoch time to whole days, steps back three days and
     * adds half a day: at 10.2 days after the epoch it gives 7.5 days. So t0 + 60000 stays on t0's
     * day and t0 + DAY falls on the next day.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    // Noon, 3 days ago: every message of a test falls on one or two known days.
    private final long t0 = (System.currentTimeMillis() / DAY - 3) * DAY + DAY / 2;
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Device.registerTelephony();
    }

    @After
    public void tearDown() {
        // The backup manager is a single shared instance; closing it after each test means the
        // next test starts with it closed.
        BackupManager.getInstance().close();
    }

    private void start() {
        // Starts from the launcher intent, as the home screen would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        main = controller.get();
        Device.await(() -> loaded(page(0)) && loaded(page(1)));
    }

    private Fragment page(int position) {
        // Relies on the fragment manager listing the two pager pages first, in page order.
        return ((MainActivity) main).getSupportFragmentManager().getFragments().get(position);
    }

    private Fragment detail() {
        return main.getSupportFragmentManager().findFragmentById(R.id.detail);
    }

    private static boolean loaded(Fragment fragment) {
        // A page counts as loaded once its view exists and its progress container is gone.
        return fragment.getView() != null
                && fragment.getView().findViewById(R.id.progress_container).getVisibility() == View.GONE;
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static View row(Fragment fragment, int position) {
        ListView list = list(fragment);
        // Builds a fresh row with no view to reuse, so the result doesn't depend on which rows the
        // list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pullDown(Fragment fragment) {
        View layout = fragment.getView().findViewById(R.id.ptr_layout);
        long now = SystemClock.uptimeMillis();
        for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 30 },
                { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
            // Down, two moves and up at x 50, all stamped with one time: a downward drag of 390
            // pixels on the pull-to-refresh layout.
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) step[0], 50, step[1], 0));
        }
    }

    /** Long-presses a row and picks an item of the action mode that opens. */
    private void longPressAndPick(Fragment fragment, int position, int itemId) {
        pick(fragment, position, itemId);
        // After the pick, waits until the latest dialog is no longer showing.
        Device.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void pick(Fragment fragment, int position, int itemId) {
        ListView list = list(fragment);
        // Calls the long-click listener directly, which is expected to open the fragment's action
        // mode.
        list.getOnItemLongClickListener().onItemLongClick(list, row(fragment, position), position, 0);
        // mActionMode is read straight from each fragment, so those fields must stay reachable
        // from this package.
        android.support.v7.view.ActionMode mode = fragment instanceof ThreadFragment
                ? ((ThreadFragment) fragment).mActionMode : ((RestoreFragment) fragment).mActionMode;
        mode.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Holds back the background work queued from now on until the latch is counted down. */
    private static CountDownLatch holdBackgroundWork() {
        CountDownLatch release = new CountDownLatch(1);
        // The executor runs one task at a time, so every task queued after this blocker waits
        // until release is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** Waits until the background work queued so far has run. */
    private static void awaitBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind all earlier tasks on the serial executor, this task runs only after they
        // finish. The 10-second bound fails the test instead of hanging it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static long backupThread(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        return backupInsert("Thread", values);
    }

    private static long backupMessage(long threadId, String address, String body, long date, int type, String files) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("mms", files == null ? 0 : 1);
        values.put("files", files == null ? "" : files);
        return backupInsert("Message", values);
    }

    private static long backupInsert(String table, ContentValues values) {
        BackupManager bm = BackupManager.getInstance();
        // Opens and closes the backup database around each insert, so tests can seed rows before
        // the activity opens it.
        bm.open(RuntimeEnvironment.getApplication());
        try {
            return bm.insert(table, values);
        } finally {
            bm.close();
        }
    }

    /** thread_id|body|files of each backed-up message, in insertion order. */
    private String[] backedUpMessages() {
        BackupManager bm = BackupManager.getInstance();
        bm.open(context);
        try (Cursor c = bm.query("Message", new String[] { "thread_id", "body", "files" }, null, null, null, null, "_id")) {
            // The array is sized from the cursor and filled by cursor position in _id order, so
            // index i holds the i-th inserted message.
            String[] rows = new String[c.getCount()];
            while (c.moveToNext()) {
                // A null body shows up as "null" in the string, as for the picture-only MMS in the
                // backup test.
                rows[c.getPosition()] = c.getLong(0) + "|" + c.getString(1) + "|" + c.getString(2);
            }
            return rows;
        } finally {
            bm.close();
        }
    }

    private static void writePicture(String name) throws Exception {
        // Writes the picture bytes into the backup folder under the name that a message's files
        // column refers to.
        try (FileOutputStream out = new FileOutputStream(new File(MessageApplication.FILE_PATH, name))) {
            out.write(Device.picture());
        }
    }

    @Test
    public void opensWithPhoneAndBackupPages() {
        start();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Phone", pager.getAdapter().getPageTitle(0));
        assertEquals("Backup", pager.getAdapter().getPageTitle(1));
        assertTrue(page(0) instanceof ThreadFragment);
        assertTrue(page(1) instanceof RestoreFragment);
        // The backup folder comes from MessageApplication.onCreate.
        assertTrue(new File(MessageApplication.FILE_PATH).isDirectory());
    }

    @Test
    public void pagesComeBackWhenTheActivityIsRecreatedAndBackupStillRefreshesPage2() {
        Device.sms(FRIEND, "Lunch?", t0, Device.INBOX);
        start();

        // recreate builds a new activity whose pager gets the restored fragments; the titles and
        // the backup refresh are checked against those fragments.
        main = controller.recreate().get();
        Device.await(() -> loaded(page(0)) && loaded(page(1)));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals("Phone", pager.getAdapter().getPageTitle(0));
        assertEquals("Backup", pager.getAdapter().getPageTitle(1));
        // A save from the phone page must show up on the backup page that is on screen after the
        // re-creation.
        longPressAndPick(page(0), 0, R.id.save_thread);
        Device.await(() -> list(page(1)).getAdapter().getCount() == 1);
    }

    @Test
    public void listsPhoneConversationsNewestFirstAndRefreshesOnPull() {
        Device.sms(FRIEND, "Lunch?", t0, Device.INBOX);
        Device.sms(FRIEND, "Sure", t0 + 60000, Device.SENT);
        Device.mms(OTHER, "Look at this", Device.picture(), t0 + 120000);
        start();

        // Three messages in two conversations: FRIEND's two SMS share one row.
        assertEquals(2, list(page(0)).getAdapter().getCount());
        // Newest first: OTHER's MMS at t0 + 2 minutes tops the list, and FRIEND's row shows its
        // latest message even though that message was sent.
        assertEquals(StringUtils.getHyphenNumberString(OTHER), text(row(page(0), 0), R.id.name));
        assertEquals("Look at this", text(row(page(0), 0), R.id.msg));
        assertEquals(StringUtils.getHyphenNumberString(FRIEND), text(row(page(0), 1), R.id.name));
        assertEquals("Sure", text(row(page(0), 1), R.id.msg));

        // A conversation added after loading appears only after the pull and goes to the top.
        Device.sms("5550000", "New one", t0 + 180000, Device.INBOX);
        pullDown(page(0));
        Device.await(() -> list(page(0)).getAdapter().getCount() == 3);
        assertEquals("New one", text(row(page(0), 0), R.id.msg));
    }

    @Test
    public void invalidatingANumberWrittenWithSeparatorsMarksItsCachedContactStale() {
        ContactsCache cache = ContactsCache.getInstance();
        cache.getContactInfo("555-1234");

        cache.invalidateContact("555-1234");

        // Invalidating the form with separators marks stale the entry found by the plain digits,
        // so both forms reach one cached entry.
        assertTrue(cache.getContactInfo("5551234", false).isStale());
    }

    @Test
    public void tapOnPhoneConversationShowsItsMessagesInboxLeftSentRight() {
        Device.sms(FRIEND, "Lunch?", t0, Device.INBOX);
        Device.sms(FRIEND, "Sure", t0 + 60000, Device.SENT);
        Device.mms(FRIEND, "Look", Device.picture(), t0 + DAY);
        start();

        // Opening a conversation hides the pager while the detail list is shown.
        list(page(0)).performItemClick(null, 0, 0);
        Device.await(() -> loaded(detail()));

        assertEquals(View.GONE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(3, list(detail()).getAdapter().getCount());
        View inbox = row(detail(), 0);
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.receiver_layout).getVisibility());
        assertEquals(View.GONE, inbox.findViewById(R.id.sender_layout).getVisibility());
        assertEquals("Lunch?", text(inbox, R.id.subject_receiver));
        // Date headers appear on the first row and on the MMS a day later, but not on the SMS one
        // minute after the first.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.date_header).getVisibility());
        View sent = row(detail(), 1);
        assertEquals(View.VISIBLE, sent.findViewById(R.id.sender_layout).getVisibility());
        assertEquals("Sure", text(sent, R.id.subject_sender));
        assertEquals(View.GONE, sent.findViewById(R.id.date_header).getVisibility());
        View mms = row(detail(), 2);
        assertEquals("Look", text(mms, R.id.subject_receiver));
        // The MMS row holds one child for its one picture.
        assertEquals(1, ((ViewGroup) mms.findViewById(R.id.receiver_img_layout)).getChildCount());
        assertEquals(View.VISIBLE, mms.findViewById(R.id.date_header).getVisibility());

        // Back pops the detail, and the pager shows again.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void backingUpTwiceKeepsEachMessageOnceUnderItsThreadWithItsPictures() {
        Device.sms(FRIEND, "Lunch?", t0, Device.INBOX);
        Device.sms(FRIEND, "Sure", t0 + 60000, Device.SENT);
        long mms = Device.mms(FRIEND, null, Device.picture(), t0 + 120000);
        // Seeded before the activity starts, this backup thread takes id 1, so FRIEND's
        // conversation is saved as thread 2.
        backupThread(OTHER, "older backup", t0);
        start();

        longPressAndPick(page(0), 0, R.id.save_thread);
        Device.await(() -> list(page(1)).getAdapter().getCount() == 2);
        // A new SMS arrives after the first backup; the second save must add only this message.
        Device.sms(FRIEND, "On my way", t0 + 180000, Device.INBOX);
        pullDown(page(0));
        Device.await(() -> "On my way".equals(text(row(page(0), 0), R.id.msg)));
        longPressAndPick(page(0), 0, R.id.save_thread);
        Device.await(() -> loaded(page(1)));

        String[] saved = backedUpMessages();
        // Each message appears once, all under thread 2. The picture-only MMS has a null body and
        // a files entry that starts with the thread id and the MMS id and ends with a comma.
        assertEquals(Arrays.asList("2|Lunch?|", "2|Sure|", "2|null|2_" + mms + "_1,", "2|On my way|"),
                Arrays.asList(saved));
        // Saving twice leaves one picture file for the thread, and that file is not empty.
        assertEquals(1, new File(MessageApplication.FILE_PATH).list((dir, name) -> name.startsWith("2_")).length);
        assertTrue(new File(MessageApplication.FILE_PATH, "2_" + mms + "_1").length() > 0);
        // Two backup rows: the seeded thread and FRIEND's, with no duplicate.
        assertEquals(2, list(page(1)).getAdapter().getCount());
    }

    @Test
    public void backupStillSavedWhenTheScreenClosesBeforeItRuns() throws Exception {
        Device.sms(FRIEND, "Lunch?", t0, Device.INBOX);
        start();
        // Held before the save, so the save is still queued when the screen is destroyed.
        CountDownLatch release = holdBackgroundWork();

        pick(page(0), 0, R.id.save_thread);
        // The activity is destroyed before the backup task can run; the save must still complete
        // without it.
        controller.pause().stop().destroy();
        release.countDown();
        awaitBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();

        // With no earlier backup thread, this one takes id 1.
        assertEquals(Arrays.asList("1|Lunch?|"), Arrays.asList(backedUpMessages()));
    }

    @Test
    public void conversationLeftWhileLoadingShowsItsMessagesWhenOpenedAgain() throws Exception {
        Device.sms(FRIEND, "Lunch?", t0, Device.INBOX);
        start();
        CountDownLatch release = holdBackgroundWork();

        list(page(0)).performItemClick(null, 0, 0);
        // The detail load stays queued while back leaves the conversation; after the release,
        // reopening must still list the message.
        main.onBackPressed();
        release.countDown();
        awaitBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        list(page(0)).performItemClick(null, 0, 0);
        Device.await(() -> loaded(detail()));

        // MainActivity keeps one detail fragment across openings, so its late load must not leave
        // it empty.
        assertEquals(1, list(detail()).getAdapter().getCount());
    }

    @Test
    public void closingTheAppWhileBothListsReloadIsQuiet() throws Exception {
        start();

        // Both reloads are pending when the activity is destroyed; the test passes if finishing
        // them throws nothing.
        pullDown(page(0));
        pullDown(page(1));
        controller.pause().stop().destroy();
        awaitBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsBackupsAndRefreshesOnPull() {
        backupThread(FRIEND, "Saved hello", t0);
        start();

        assertEquals(1, list(page(1)).getAdapter().getCount());
        assertEquals(StringUtils.getHyphenNumberString(FRIEND), text(row(page(1), 0), R.id.name));
        assertEquals("Saved hello", text(row(page(1), 0), R.id.msg));

        backupThread(OTHER, "Saved later", t0 + 60000);
        // A thread added after loading shows only after the pull.
        pullDown(page(1));
        Device.await(() -> list(page(1)).getAdapter().getCount() == 2);
    }

    @Test
    public void tapOnBackupShowsTheSavedMessagesAndPictures() throws Exception {
        long thread = backupThread(FRIEND, "Saved hello", t0);
        backupMessage(thread, FRIEND, "Saved hello", t0, Device.INBOX, null);
        backupMessage(thread, FRIEND, "Saved reply", t0 + 60000, Device.SENT, null);
        // The files column lists names, each followed by a comma; the matching file is written
        // below.
        backupMessage(thread, FRIEND, "Saved picture", t0 + 120000, Device.INBOX, thread + "_9_3,");
        writePicture(thread + "_9_3");
        start();

        list(page(1)).performItemClick(null, 0, 0);
        Device.await(() -> loaded(detail()) && list(detail()).getAdapter().getCount() == 3);

        assertEquals("Saved hello", text(row(detail(), 0), R.id.subject_receiver));
        assertEquals("Saved reply", text(row(detail(), 1), R.id.subject_sender));
        View picture = row(detail(), 2);
        assertEquals("Saved picture", text(picture, R.id.subject_receiver));
        // The picture row holds one child for the one saved file.
        assertEquals(1, ((ViewGroup) picture.findViewById(R.id.receiver_img_layout)).getChildCount());
    }

    @Test
    public void removingBackupRemovesItsRowsAndFiles() throws Exception {
        long thread = backupThread(FRIEND, "Saved picture", t0);
        backupMessage(thread, FRIEND, "Saved picture", t0, Device.INBOX, thread + "_4_2,");
        writePicture(thread + "_4_2");
        start();

        // Remove is expected to delete the thread row, its messages and its picture file.
        longPressAndPick(page(1), 0, R.id.remove);
        Device.await(() -> loaded(page(1)));

        assertEquals(0, list(page(1)).getAdapter().getCount());
        assertEquals(0, backedUpMessages().length);
        assertFalse(new File(MessageApplication.FILE_PATH, thread + "_4_2").exists());
    }

    @Test
    public void settingsOpenWithPopupOnAndLicenceItemOpensItsPage() {
        start();

        shadowOf(main).clickMenuItem(R.id.settings);

        PrefsFragment prefs = (PrefsFragment) detail();
        // The popup setting is on by default.
        assertTrue(((android.preference.CheckBoxPreference) prefs.findPreference(PrefsFragment.KEY_ENABLE)).isChecked());
        Preference licence = prefs.findPreference(PrefsFragment.KEY_LICENSE1);
        assertNotNull(licence);
        // The licence item opens its page through an ACTION_VIEW intent.
        licence.getOnPreferenceClickListener().onPreferenceClick(licence);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Back pops the settings, and the pager shows again.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }
}
