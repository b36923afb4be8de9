/*
 * Loads each message row for one display name, except rows with MainType 10000, into a shared
 * singleton list of MessageRootItem. Items with subtype 1 count as MMS and load their content,
 * including decoded bitmaps, through MmsManager while being constructed. So clear() has to run
 * before the list is dropped or refilled, to recycle those bitmaps; run() does this itself.
 */
package com.pribedex.shreG.message;

import android.content.Context;
import android.database.Cursor;

import com.pribedex.shreG.db.record.MmsContentItem;

import java.util.Vector;

public class ThreadManager {

	/**
	 * The column order must match the indexes read in run(), from 0 (RootID) through 7 (Title).
	 */
	public static final String[] PROJECTION =
			new String[] {
					"RootID",
					"RegTime",
					"MainType",
					"SubType",
					"MDN1st",
					"MDN2nd",
					"Display",
					"Title",
					"CallBackURL"
			};
	
	private Vector<MessageRootItem> mMessageRootItems = new Vector<MessageRootItem>();

	private static ThreadManager mInstance = null;

	static {
		if (mInstance == null)
			mInstance = new ThreadManager();
	}

	private ThreadManager() {
	}

	public static ThreadManager getInstance()
	{
		return mInstance;
	}
	
	public MessageRootItem get(int position)
	{
		return mMessageRootItems.get(position);
	}

	public Vector<MessageRootItem> run(Context context, String display) {
		Cursor cursor = null;
		// Unlike the other managers, this one empties the list before querying, so an empty result
		// or a failed query returns an empty list.
		String where = "MainType!=10000 AND display=?";
		try {
			// clear() recycles the previous MMS bitmaps before the list is emptied.
			clear();
			cursor = context.getContentResolver().query(MessageDefine.MESSAGE_URI, PROJECTION, where,
					new String[] { String.valueOf(display) }, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					clear();
					do {
						mMessageRootItems.add(new MessageRootItem(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor
								.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),context));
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
		return mMessageRootItems;
	}
	
	public void clear()
	{
		// After this, any item a caller still holds has recycled bitmaps in its MMS content and
		// must not be drawn.
		for(int i = 0; i < mMessageRootItems.size(); i++)
		{
			MessageRootItem item = mMessageRootItems.get(i);
			if(item.isMms)
			{
				if(item.mmscontent.img != null)
				{
					item.mmscontent.img.recycle();
					item.mmscontent.img = null;
				}
					
				for(int k = 0; k < item.mmscontent.imgs.size(); k++)
				{
					item.mmscontent.imgs.get(k).recycle();
				}
			}
		}
		
		mMessageRootItems.clear();
	}
	
	public Vector<MessageRootItem> gets()
	{
		return mMessageRootItems;
	}

	public class MessageRootItem {
		public int rootid;
		public String regtime;
		public int maintype;
		public int subtype;
		public String mdn1st;
		public String mdn2nd;
		public String display;
		public String title;
		public MmsContentItem mmscontent;
		
		public boolean isMms = false;
		public boolean isChecked = false;
		public boolean isMore = false;

		public MessageRootItem(int rootid, String regtime, int maintype, int subtype, String mdn1st,
				String mdn2nd, String display, String title, Context context) {
			this.rootid = rootid;
			this.regtime = regtime;
			this.maintype = maintype;
			this.subtype = subtype;
			this.mdn1st = mdn1st;
			this.mdn2nd = mdn2nd;
			this.display = display;
			this.title = title;
			
			// MMS content is fetched synchronously here, reading and decoding each part's file.
			// The isReceiver flag passed is true when maintype is 0.
			isMms = subtype == 1;
			
			if(isMms)
				mmscontent = MmsManager.getInstance().query(context, rootid, maintype == 0);
		}
	}

}
