package com.pribedex.shreG;

import android.app.Application;

import com.pribedex.shreG.contact.ContactsCache;
import com.pribedex.shreG.util.MsgUtils;

import java.io.File;

public class MessageApplication extends Application {

    /**
     * The backup folder: the database under databases/ and the saved MMS pictures.
     */
    public static String FILE_PATH;

    @Override
    public void onCreate() {
        super.onCreate();

        FILE_PATH = MsgUtils.SDCARD_PATH + File.separator + MsgUtils.BACKUP_PATH;
        new File(FILE_PATH).mkdirs();

        ContactsCache.init(this);
    }
}
