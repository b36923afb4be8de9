/*
 * Builds a singleton list of distinct display names and their first numbers from the message
 * provider, leaving out rows whose MainType is 10000. run() fills the shared vector and calls
 * getCount() once per row to attach that number's message count. get() and gets() read the same
 * vector, so they only return data once run() has succeeded.
 */
package com.pribedex.shreG.message;

import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

public class DisplayManager {
	private Vector<DisplayItem> mDisplayList = new Vector<DisplayItem>();

	private static DisplayManager mInstance = null;

	static {
		if (mInstance == null)
			mInstance = new DisplayManager();
	}

	private DisplayManager() {
	}

	public static DisplayManager getInstance()
	{
		return mInstance;
	}
	
	public DisplayItem get(int position)
	{
		return mDisplayList.get(position);
	}

	public Vector<DisplayItem> run(Context context) {
		Cursor cursor = null;
		try {
			// Names starting with Hangul sort first (group 1), then uppercase Latin (2), lowercase
			// Latin (3) and everything else (4). For example "Kim" goes to 2, "kim" to 3 and "010"
			// to 4. Within a group, rows are ordered by display with the localized collation.
			cursor = context.getContentResolver().query(
					MessageDefine.MESSAGE_URI,
					new String[] { "distinct display, mdn1st" },
					"MainType!=10000",
					null,
					"case when substr(display, 1, 1) BETWEEN '\u3131' AND '\uD7A3'" + //'ㄱ' AND '힣'
					"  then 1" +
					"  when substr(display, 1, 1) BETWEEN 'A' AND 'Z'" +
					" then 2" +
					"  when substr(display, 1, 1) BETWEEN 'a' AND 'z'" +
					" then 3" +
					"  else 4 end, display COLLATE LOCALIZED ASC");
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// The list is cleared only after the query returns at least one row, so an
					// empty result or an exception keeps and returns the previous list.
					mDisplayList.clear();
					do {
						String display = cursor.getString(0);
						String mdn1st = cursor.getString(1);
						mDisplayList
								.add(new DisplayItem(display, mdn1st, getCount(context, mdn1st)));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return mDisplayList;
	}

	public int getCount(Context context, String mdn1st) {
		int cnt = 0;
		Cursor cursor = null;
		try {
			// String.valueOf turns a null mdn1st into the text "null", so the argument is never
			// null. The method returns 0 when there is no row or the query throws.
			cursor = context.getContentResolver().query(
					MessageDefine.MESSAGE_URI,
					new String[] { "count(*)" },
					"MainType!=10000 AND mdn1st=?", new String[] { String.valueOf(mdn1st) }, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					cnt = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return cnt;
	}

	public Vector<DisplayItem> gets() {
		return mDisplayList;
	}

	public class DisplayItem {
		public String display;
		public String mdn1st;
		public int count;
		public boolean isMore;

		public DisplayItem(String display, String mdn1st, int count) {
			this.isMore = false;
			this.display = display;
			this.mdn1st = mdn1st;
			this.count = count;
		}
	}

}
