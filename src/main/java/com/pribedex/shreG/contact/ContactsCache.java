/*
 * Looks up contact details for a phone number through the platform contacts provider and keeps one
 * CacheEntry per separator-stripped number in a shared map. A process-wide instance is created by
 * init and fetched with getInstance, which returns null until init has run. Lookups go through
 * getContactInfoForPhoneNumber: it serves a cached entry unless that entry is stale and querying
 * is allowed, otherwise it queries the provider, loads the contact photo and stores the result.
 * invalidateCache and invalidateContact only flag entries stale, so the next querying lookup
 * refreshes them, and getContactName and getAvatar are readers built on the same lookup.
 */
package com.pribedex.shreG.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pribedex.shreG.util.StringUtils;
import com.pribedex.shreG.view.RoundedDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ContactsCache {

	private static final String LOG_TAG = ContactsCache.class.getSimpleName();
	private static final Uri PHONES_WITH_PRESENCE_URI = ContactsContract.Data.CONTENT_URI;

	/**
	 * The cursor is read by position, so this column order must match the *_COLUMN index constants
	 * below.
	 */
	private static final String[] CALLER_ID_PROJECTION = new String[] {
		Phone.NUMBER, // 0
		Phone.LABEL, // 1
		Phone.DISPLAY_NAME_PRIMARY, // 2
		Phone.CONTACT_ID, // 3
		Phone.CONTACT_PRESENCE, // 4
		Phone.CONTACT_STATUS, // 5
	};

	private static final int PHONE_NUMBER_COLUMN = 0;
	private static final int PHONE_LABEL_COLUMN = 1;
	private static final int CONTACT_NAME_COLUMN = 2;
	private static final int CONTACT_ID_COLUMN = 3;
	private static final int CONTACT_PRESENCE_COLUMN = 4;
	private static final int CONTACT_STATUS_COLUMN = 5;

	/**
	 * Characters dropped by filterPhoneNumber; cache keys instead come from
	 * PhoneNumberUtils.stripSeparators, so the two rules are separate.
	 */
	private static final String PHONE_NUMBER_SEPARATORS = " ()-./";
	/**
	 * Matches rows whose number PHONE_NUMBERS_EQUAL considers equal to the single bound argument,
	 * limited to phone-number data rows so other data kinds of the same contact are excluded.
	 */
	private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL("
		+ Phone.NUMBER
		+ ",?)"
		+ " AND "
		+ Data.MIMETYPE
		+ "='"
		+ Phone.CONTENT_ITEM_TYPE
		+ "'";

	/**
	 * Keyed by stripped number and guarded by synchronizing on the map itself. A number with no
	 * matching contact is cached too, as an entry with no name.
	 */
	private final HashMap<String, CacheEntry> mCache = new HashMap<String, CacheEntry>();
	private final Context mContext;

	/**
	 * init replaces any earlier instance together with its cached entries.
	 */
	private static ContactsCache  sInstance = null;

	/**
	 * Fields stay null or zero when the provider returns no matching row.
	 */
	public class CacheEntry {
		public String name;
		public String phoneNumber;
		public String phoneLabel;
		public int presenceResId;
		public String presenceText;
		public long person_id;
		public Drawable mAvatar;
		/**
		 * Set only by the invalidate methods; an entry built by a query starts out not stale.
		 */
		private boolean isStale;

		public boolean isStale() {
			return isStale;
		}
	}

	private ContactsCache(Context context) {
		mContext = context;
	}

	/**
	 * Entries are flagged rather than removed, so cache-only callers still get the old data while
	 * querying callers reload it.
	 */
	public void invalidateCache() {
		synchronized (mCache) {
			for (Map.Entry<String, CacheEntry> e : mCache.entrySet()) {
				e.getValue().isStale = true;
			}
		}
	}

	public void invalidateContact(String emailOrNumber) {
		synchronized (mCache) {
			// Stripped as getContactInfoForPhoneNumber stores it.
			CacheEntry entry = mCache.get(PhoneNumberUtils.stripSeparators(emailOrNumber));
			// An unknown number is ignored; no entry is created for it.
			if (entry != null) {
				entry.isStale = true;
			}
		}
	}

	public static boolean isInit() {
		return sInstance != null;
	}

	public static void init(Context context) {
		sInstance = new ContactsCache(context);
	}

	public static ContactsCache getInstance() {
		return sInstance;
	}

	/**
	 * Whatever the parameter name says, the value is handled as a phone number and has its
	 * separators stripped.
	 */
	public CacheEntry getContactInfo(String numberOrEmail, boolean allowQuery) {
		return getContactInfoForPhoneNumber(numberOrEmail, allowQuery);
	}

	public CacheEntry getContactInfo(String numberOrEmail) {
		// Allows a query, so this may block on a provider query and a photo decode.
		return getContactInfo(numberOrEmail, true);
	}

	/**
	 * Remove the hyphens or spaces in the number to help match in the DB.
	 */
	public static String filterPhoneNumber(String phoneNumber) {
		// Null passes straight through; an empty string yields an empty string.
		if (phoneNumber == null) {
			return null;
		}

		int len = phoneNumber.length();
		StringBuilder builder = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char c = phoneNumber.charAt(i);
			// Example: "(02) 123-4567" becomes "021234567"; a '+' survives because it is not in
			// the separator list.
			if (PHONE_NUMBER_SEPARATORS.indexOf(c) == -1) {
				builder.append(c);
			}
		}

		return builder.toString();
	}

	public CacheEntry getContactInfoForPhoneNumber(String number, boolean allowQuery) {
		// Stripped first so this lookup and invalidateContact agree on the key.
		number = PhoneNumberUtils.stripSeparators(number);

		CacheEntry entry = null;
		synchronized (mCache) {
			if (mCache.containsKey(number)) {
				entry = mCache.get(number);
				// With allowQuery false even a stale entry is returned; with it true only a fresh
				// entry skips the query.
				if (!allowQuery || !entry.isStale()) {
					return entry;
				}
			} else if (!allowQuery) {
				// Cache-only request and nothing cached: return null without touching the
				// provider.
				return null;
			}
		}

		// The query runs outside the lock, so a slow provider call does not block other cache
		// users; two threads missing the same number may both query, and the later put wins.
		entry = queryContactInfoByNumber(number);
		synchronized (mCache) {
			mCache.put(number, entry);
		}

		return entry;
	}

	private CacheEntry queryContactInfoByNumber(String number) {
		// Created before the query so a number with no matching contact still yields an entry
		// carrying only phoneNumber.
		CacheEntry entry = new CacheEntry();
		entry.phoneNumber = number;
		String[] contactInfoSelectionArgs = new String[] {
			number
		};
		String where = CALLER_ID_SELECTION.replace("+",
				PhoneNumberUtils.toCallerIDMinMatch(number));
		ContentResolver resolver = mContext.getContentResolver();

		Cursor cursor = resolver.query(PHONES_WITH_PRESENCE_URI, CALLER_ID_PROJECTION, where,
				contactInfoSelectionArgs, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Each matching row overwrites the fields, so the last row's values remain;
					// the avatar comes from the first row whose contact yields a photo, since
					// loadAvatar skips once one is set.
					do {
						// Read available caller ID info
						entry.phoneLabel = cursor.getString(PHONE_LABEL_COLUMN);
						entry.name = cursor.getString(CONTACT_NAME_COLUMN);
						entry.person_id = cursor.getLong(CONTACT_ID_COLUMN);
						entry.presenceResId =
								getPresenceIconResourceId(cursor.getInt(CONTACT_PRESENCE_COLUMN));
						entry.presenceText = cursor.getString(CONTACT_STATUS_COLUMN);
						loadAvatar(entry, cursor);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		return entry;
	}

	private void loadAvatar(CacheEntry entry, Cursor cursor) {
		// Id 0 means no contact id was read; an avatar already loaded is kept.
		if (entry.person_id == 0 || entry.mAvatar != null) {
			return;
		}

		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, entry.person_id);
		InputStream avatarDataStream = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri);

		if (avatarDataStream != null) {
			// If building the RoundedDrawable from the decoded bitmap throws, the entry is left
			// without an avatar.
			Bitmap b = BitmapFactory.decodeStream(avatarDataStream);
			try {
				entry.mAvatar = new RoundedDrawable(b);
			} catch (Exception e) {
				e.getStackTrace();
				entry.mAvatar = null;
			}

			// A failure while closing the stream also discards the avatar just built.
			try {
				avatarDataStream.close();
			} catch (IOException e) {
				entry.mAvatar = null;
			}
		}
	}

	/**
	 * Returns "" for an empty address, and null when no name is found and fallbackToNumber is
	 * false.
	 */
	public String getContactName(final String address, boolean fallbackToNumber) {
		String name = "";

		// Null or empty address returns "" before any lookup.
		if (TextUtils.isEmpty(address)) {
			return name;
		}
		String value = address;
		// Trailing '#' characters are removed, e.g. "1234##" is looked up as "1234".
		while (value.endsWith("#")) {
			value = value.substring(0, value.length()-1);
		}

		name = getCallerId(value, fallbackToNumber);
		return name;
	}

	public Drawable getAvatar(String number) {
		// Uses the querying lookup; null when the contact has no photo or no entry came back.
		CacheEntry entry = this.getContactInfo(number);
		if(entry != null)
			return entry.mAvatar;
		return null;
	}
	/*
	 *  fallbackToNumber : whether to fall back to the formatted number if no name is found
	 */
	private String getCallerId(String phoneNumber, boolean fallbackToNumber) {
		CacheEntry entry = getContactInfo(phoneNumber);
		String callerId = null;
		// A null or empty contact name counts as not found.
		if (entry != null && !TextUtils.isEmpty(entry.name)) {
			callerId = entry.name;
		} else if (fallbackToNumber) {
			// Falls back to the hyphenated form of the trimmed number; with fallbackToNumber false
			// the result stays null.
			callerId = StringUtils.getHyphenNumberString(phoneNumber);
		}
		return callerId;
	}

	private int getPresenceIconResourceId(int presence) {
		// No presence icons are provided
		return 0;
	}
}
