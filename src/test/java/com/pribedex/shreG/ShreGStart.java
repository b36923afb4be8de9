/*
 * Puts three SMS and one MMS into the telephony provider, launches the app's launcher activity
 * under Robolectric, and prints what it shows. It prints the rows of every page, then the
 * conversation opened by tapping the first thread, then the popup raised for a newly received SMS.
 * The steps must run in order: registerTelephony comes before any insert, and each await must see
 * rows before they are printed. Printing goes through print(View), which walks the view tree with
 * texts.
 */
package com.pribedex.shreG;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribedex.popups.standard.PopupActivity;
import com.pribedex.shreG.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric as Android would and prints what it shows. Not a
 * test; the default test run leaves it out. Run: mvn -B test -Dtest=ShreGStart
 */
@RunWith(RobolectricTestRunner.class)
public class ShreGStart {

    @Test
    public void start() {
        Device.registerTelephony();
        long now = System.currentTimeMillis();
        // Dates are offsets before now: 7200000 ms is 2 hours, 3600000 is 1 hour, 3000000 is 50
        // minutes and 600000 is 10 minutes, so 5551234 gets an exchange and then the newest
        // message, the MMS.
        Device.sms("5559876", "Meeting moved to 3", now - 7200000, Device.INBOX);
        Device.sms("5551234", "Lunch at noon?", now - 3600000, Device.INBOX);
        Device.sms("5551234", "Yes, see you there", now - 3000000, Device.SENT);
        Device.mms("5551234", "Look at this", Device.picture(), now - 600000);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The list loads in the background, so this idles the main looper until page 0 has rows;
        // rows reports 0 while no adapter is set.
        Device.await(() -> rows(main, 0) > 0);
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // The cast expects each fragment to be a ThreadFragment or a RestoreFragment; any
            // other type throws ClassCastException.
            System.out.println("== page: " + (page instanceof com.pribedex.shreG.Activity.ThreadFragment
                    ? ((com.pribedex.shreG.Activity.ThreadFragment) page).getTitle()
                    : ((com.pribedex.shreG.Activity.RestoreFragment) page).getTitle()));
            print(list(page));
        }

        ListView threads = list(main.getSupportFragmentManager().getFragments().get(0));
        // Taps position 0 with no row view and id 0; the conversation then opens in the fragment
        // held by R.id.detail.
        threads.performItemClick(null, 0, 0);
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.detail);
        Device.await(() -> list(detail).getAdapter().getCount() > 0);
        System.out.println("== conversation");
        print(list(detail));

        // This SMS is inserted before the broadcast so the service started by receive finds it;
        // receive returns the activity intent that popup starts.
        Device.sms("5550000", "Are you coming?", System.currentTimeMillis(), Device.INBOX);
        PopupActivity popup = Device.popup(Device.receive(false)).get();
        System.out.println("== popup");
        print((View) popup.findViewById(R.id.SmsPopupPager));
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static int rows(MainActivity main, int page) {
        ListAdapter adapter = list(main.getSupportFragmentManager().getFragments().get(page)).getAdapter();
        // A missing adapter counts as zero rows, so await keeps polling instead of failing with a
        // NullPointerException.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static void print(ListView list) {
        // getView gets a null convertView, so each position builds a fresh row and the output does
        // not depend on what is on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            print(list.getAdapter().getView(i, null, list));
        }
    }

    /** Prints the visible texts of a row or page on one line. */
    private static void print(View view) {
        StringBuilder line = new StringBuilder("  ");
        texts(view, line);
        System.out.println(line);
    }

    private static void texts(View view, StringBuilder line) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ImageViews without an id print as [picture]; an ImageView with an id and a TextView
        // with empty text add nothing.
        if (view instanceof ImageView && view.getId() == View.NO_ID) {
            line.append("[picture] | ");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
