package com.pribedex.shreG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.providers.telephony.TelephonyProvider;
import com.pribedex.popups.standard.PopupActivity;
import com.pribedex.popups.standard.SmsReceiverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What the phone does around the app in tests and the start: it keeps the messages in the
 * telephony stand-in, runs the app's background work and delivers broadcasts.
 */
public final class Device {
    public static final int INBOX = 1;
    public static final int SENT = 2;

    /** A phone with no messages and an empty backup folder. */
    public static void registerTelephony() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
        delete(new File(MessageApplication.FILE_PATH));
        new File(MessageApplication.FILE_PATH).mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An SMS as the phone stores it; date in ms. */
    public static long sms(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", type == INBOX ? 0 : 1);
        return Long.parseLong(app().getContentResolver().insert(Uri.parse("content://sms"), values).getLastPathSegment());
    }

    /** A received MMS with a text part and, when picture is set, an image part; date in ms. */
    public static long mms(String from, String text, byte[] picture, long date) {
        ContentValues values = new ContentValues();
        values.put("date", date / 1000);
        values.put("msg_box", INBOX);
        values.put("read", 0);
        values.put("ct_t", "application/vnd.wap.multipart.related");
        long id = Long.parseLong(app().getContentResolver().insert(Uri.parse("content://mms"), values).getLastPathSegment());
        Uri parts = Uri.parse("content://mms/" + id + "/part");
        if (text != null) {
            ContentValues part = new ContentValues();
            part.put("ct", "text/plain");
            part.put("text", text);
            app().getContentResolver().insert(parts, part);
        }
        if (picture != null) {
            ContentValues part = new ContentValues();
            part.put("ct", "image/png");
            part.put("_data", picture);
            app().getContentResolver().insert(parts, part);
        }
        ContentValues addr = new ContentValues();
        addr.put("address", from);
        addr.put("type", 137);
        app().getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        return id;
    }

    public static byte[] picture() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread's work until done holds, while background work goes on. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Delivers an SMS_RECEIVED (or, for an MMS, WAP_PUSH_RECEIVED) broadcast, runs the service
     * it starts and returns the intent of the activity that the service starts, or null.
     */
    public static Intent receive(boolean isMms) {
        // No MIME type on the WAP push: Robolectric registers the manifest's receivers by action
        // alone, and a typed intent matches none of them.
        Intent broadcast = new Intent(isMms ? "android.provider.Telephony.WAP_PUSH_RECEIVED"
                : "android.provider.Telephony.SMS_RECEIVED");
        app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(app()).getNextStartedService();
        ServiceController<SmsReceiverService> service = Robolectric.buildService(SmsReceiverService.class, work).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(app()).getNextStartedActivity();
    }

    public static ActivityController<PopupActivity> popup(Intent started) {
        return Robolectric.buildActivity(PopupActivity.class, started).setup();
    }

    private Device() {
    }
}
