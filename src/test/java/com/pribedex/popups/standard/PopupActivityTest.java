/*
 * Robolectric tests for the SMS popup, from the inbox contents through the broadcast path to the
 * popup's pages and buttons. Each test fills the provider with Device helpers, builds the popup
 * from the intent that Device.receive returns and reads the page the pager shows. Local helpers
 * find that page, read a message's read flag and run the main looper so that delayed work
 * completes. The tests cover which message is shown, pages added while the popup is open, reply,
 * read, delete, and the setting that turns the popup off.
 */
package com.pribedex.popups.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pribedex.shreG.Activity.PrefsFragment;
import com.pribedex.shreG.Device;
import com.pribedex.shreG.R;
import com.pribedex.shreG.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
    private static final String FRIEND = "5551234";
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        Device.registerTelephony();
    }

    private static SmsPopupPager pager(PopupActivity popup) {
        return (SmsPopupPager) popup.findViewById(R.id.SmsPopupPager);
    }

    /** The view of the page that the pager shows. */
    private static View page(PopupActivity popup) {
        SmsPopupPager pager = pager(popup);
        for (Fragment fragment : popup.getSupportFragmentManager().getFragments()) {
            // Compares with ==, so only the fragment built for that exact MessageItem instance
            // counts as the shown page.
            if (fragment != null && fragment.getArguments().getParcelable("item") == pager.getMessage(pager.getCurrentItem())) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int read(String uri) {
        try (Cursor c = context.getContentResolver().query(Uri.parse(uri), new String[] { "read" }, null, null, null)) {
            // A missing row gives -1, which lets the delete test tell a deleted message from an
            // unread one that reads 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static SmsManager smsManager() {
        return SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
    }

    private static void idle() {
        // Advances the main looper by 300 ms so that posted and briefly delayed work has run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void smsBroadcastOpensPopupWithTheNewestInboxSms() {
        Device.sms(FRIEND, "older", now - 60000, Device.INBOX);
        Device.sms(FRIEND, "Are you coming?", now, Device.INBOX);
        // The sent message is newer, but the popup reads only the inbox, so the newest inbox SMS
        // is the one expected.
        Device.sms(FRIEND, "my own, sent later", now + 60000, Device.SENT);

        PopupActivity popup = Device.popup(Device.receive(false)).get();

        View page = page(popup);
        assertEquals(StringUtils.getHyphenNumberString(FRIEND), text(page, R.id.msgName));
        assertEquals("Are you coming?", text(page, R.id.msgBody));
        // With one page, the page indicator stays invisible.
        assertEquals(1, pager(popup).getPageCount());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.line_indicator).getVisibility());
    }

    @Test
    public void mmsBroadcastShowsItsTextWithTheMmsMarkAndItsPicture() {
        Device.mms(FRIEND, "Look at this", Device.picture(), now);

        PopupActivity popup = Device.popup(Device.receive(true)).get();

        View page = page(popup);
        // The MMS body is its text with the is_mms string appended.
        assertEquals("Look at this" + popup.getString(R.string.is_mms), text(page, R.id.msgBody));
        assertEquals(StringUtils.getHyphenNumberString(FRIEND), text(page, R.id.msgName));
        // With the picture attached, the body layout is expected to hold two children.
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.body_layout)).getChildCount());
    }

    @Test
    public void secondMessageWhileOpenAddsAPageAndShowsTheIndicator() {
        Device.sms(FRIEND, "first", now, Device.INBOX);
        ActivityController<PopupActivity> controller = Device.popup(Device.receive(false));
        // The second SMS arrives after the popup is up; newIntent delivers the new broadcast to
        // the same activity.
        Device.sms("5550000", "second", now + 1000, Device.INBOX);

        controller.newIntent(Device.receive(false));
        idle();

        PopupActivity popup = controller.get();
        assertEquals(2, pager(popup).getPageCount());
        // The pager moves to the new last page, at index 1.
        assertEquals(1, pager(popup).getCurrentItem());
        assertEquals("second", text(page(popup), R.id.msgBody));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.line_indicator).getVisibility());
    }

    @Test
    public void replySendsMarksReadAndClosesThePopup() {
        long id = Device.sms(FRIEND, "Are you coming?", now, Device.INBOX);
        PopupActivity popup = Device.popup(Device.receive(false)).get();
        View page = page(popup);

        page.findViewById(R.id.reply).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.send_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.msgButtons).getVisibility());
        ((EditText) page.findViewById(R.id.send_text)).setText("Yes 네");
        // Five characters are typed but the counter shows 6 of 80, so the count is not a plain
        // character count.
        assertEquals("6/80", text(page, R.id.counter));
        page.findViewById(R.id.send).performClick();
        idle();

        // The reply goes to the sender of the shown message through the default subscription's
        // manager.
        assertEquals(FRIEND, shadowOf(smsManager()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Yes 네", shadowOf(smsManager()).getLastSentTextMessageParams().getText());
        // Sending also marks the answered SMS as read, and with its only page handled the popup
        // finishes.
        assertEquals(1, read("content://sms/" + id));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void emptyReplyFromTheKeyboardShowsTheNoticeAndBackLeavesReplyMode() {
        Device.sms(FRIEND, "Are you coming?", now, Device.INBOX);
        PopupActivity popup = Device.popup(Device.receive(false)).get();
        View page = page(popup);

        page.findViewById(R.id.reply).performClick();
        ((EditText) page.findViewById(R.id.send_text)).onEditorAction(EditorInfo.IME_ACTION_SEND);

        // Sending empty text from the keyboard raises the notice dialog instead of sending
        // anything.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(popup.getString(R.string.send_sms_notice), shadowOf(notice).getMessage().toString());
        assertNull(shadowOf(smsManager()).getLastSentTextMessageParams());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // While reply mode is open, back returns the page to its buttons and keeps the popup
        // running.
        popup.onBackPressed();
        assertEquals(View.GONE, page.findViewById(R.id.send_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.msgButtons).getVisibility());
        assertFalse(popup.isFinishing());
    }

    @Test
    public void readMarksReadAndRemovesThePageAndTheLastPageEndsThePopup() {
        long first = Device.sms(FRIEND, "first", now, Device.INBOX);
        ActivityController<PopupActivity> controller = Device.popup(Device.receive(false));
        long second = Device.sms("5550000", "second", now + 1000, Device.INBOX);
        controller.newIntent(Device.receive(false));
        idle();
        PopupActivity popup = controller.get();

        // The shown page is the second message, so read marks only that message and leaves the
        // first unread.
        page(popup).findViewById(R.id.read).performClick();
        idle();

        assertEquals(1, read("content://sms/" + second));
        assertEquals(0, read("content://sms/" + first));
        assertEquals(1, pager(popup).getPageCount());
        // Back to one page: the indicator hides again, but the popup stays open.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.line_indicator).getVisibility());
        assertFalse(popup.isFinishing());

        // Reading the last page removes it, which ends the popup.
        page(popup).findViewById(R.id.read).performClick();
        assertEquals(1, read("content://sms/" + first));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheMessage() {
        long id = Device.mms(FRIEND, "Look", null, now);
        PopupActivity popup = Device.popup(Device.receive(true)).get();

        // The close button deletes only after a confirmation dialog.
        page(popup).findViewById(R.id.close).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the row in place, still unread at 0, and keeps the page in the pager.
        assertEquals(0, read("content://mms/" + id));
        assertEquals(1, pager(popup).getPageCount());

        page(popup).findViewById(R.id.close).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes the row, so the read lookup finds nothing and gives -1, and the empty
        // pager ends the popup.
        assertEquals(-1, read("content://mms/" + id));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupShowsItsAdBanner() {
        Device.sms(FRIEND, "hello", now, Device.INBOX);
        PopupActivity popup = Device.popup(Device.receive(false)).get();

        // The ad view is expected to be visible as soon as the popup starts.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.adview).getVisibility());
    }

    @Test
    public void noPopupWhenTheSettingIsOff() {
        Device.sms(FRIEND, "hello", now, Device.INBOX);
        PrefsFragment.getPrefs(context).edit().putBoolean(PrefsFragment.KEY_ENABLE, false).commit();

        // With the popup setting off, Device.receive is expected to give null, matching
        // SmsReceiverService returning before it builds the popup intent.
        assertNull(Device.receive(false));
    }
}
