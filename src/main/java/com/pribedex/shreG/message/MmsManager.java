/*
 * Reads MMS messages and their parts, from the message provider or from the backup store, and
 * turns each part into displayable data. run() lists each MMS root with its raw part rows in the
 * shared vector. query() and query2() each build one MmsContentItem for a root id, using the
 * helpers to downscale images, make video thumbnails and parse text parts. Every cursor is closed
 * in a finally block, and exceptions are swallowed, so callers get whatever was built so far.
 */
package com.pribedex.shreG.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pribedex.shreG.backup.BackupManager;
import com.pribedex.shreG.db.record.MmsContentItem;
import com.pribedex.shreG.parser.XTParser;

import java.io.File;
import java.util.Vector;

public class MmsManager {
	private Vector<MmsItem> mMmsList = new Vector<MmsItem>();

	/**
	 * Bounds that a decoded image must fit within; getImage derives its sample factor from them.
	 */
	public static final int THUMBNAIL_HEIGHT = 500;
	public static final int THUMBNAIL_WIDTH = 400;
	
	
	private static MmsManager mInstance = null;
	/**
	 * Projections are read by index: RootID is 0 and Message is 1; MediaType is 0, FilePath is 1
	 * and FileName is 2.
	 */
	private final static String[] MMS_PROJECTION = new String[] { "RootID", "Message" };
	private final static String[] CONTENT_PROJECTION = new String[] {"MediaType", "FilePath", "FileName"};

	static {
		if (mInstance == null)
			mInstance = new MmsManager();
	}

	private MmsManager() {
	}
	
	public static MmsManager getInstance()
	{
		return mInstance;
	}

	public MmsItem get(int position)
	{
		return mMmsList.get(position);
	}
	
	private Bitmap getImage(String path, boolean isReceiver)
	{
		Bitmap bmp = null;
		//직접 가져오기 때문에 isReciever는 무시한다.
		try {
			File imgFile = new File(path);
			if(imgFile.exists())
			{
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
				// The first pass only fills outWidth and outHeight and returns null; the second
				// decode at the end produces the bitmap.
				factoryOptions.inJustDecodeBounds = true;
				bmp = BitmapFactory.decodeFile(path, factoryOptions);
				
				int imgHeight = factoryOptions.outHeight;
				int imgWidth = factoryOptions.outWidth;
				
				int heightScale = (int)Math.ceil(imgHeight/(float)THUMBNAIL_HEIGHT);
				int widthScale = (int)Math.ceil(imgWidth/(float)THUMBNAIL_WIDTH);
				
				// The larger ratio is used so both sides fit. A 1200 wide by 2000 high image gives
				// heightScale ceil(4.0)=4 and widthScale ceil(3.0)=3, so inSampleSize is 4. A 300
				// by 400 image gives 1 and 1 and is decoded at full size.
				if(heightScale > 1 || widthScale > 1)
				{
					if(heightScale > widthScale)
						factoryOptions.inSampleSize = heightScale;
					else
						factoryOptions.inSampleSize = widthScale;
				}
				
				factoryOptions.inJustDecodeBounds = false;
				
				bmp = BitmapFactory.decodeFile(path, factoryOptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	private Bitmap getVideoImage(String path, boolean isReceiver)
	{
		//직접 가져오기 때문에 isReciever는 무시한다.
		Bitmap bmp = null;
		
		File videoFile = new File(path);
		// Returns null when the file does not exist or no thumbnail can be made.
		if(videoFile.exists())
		{
			bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		
		return bmp;
	}
	
	private String getXtText(String path, boolean isReceiver)
	{
		//직접 가져오기 때문에 isReciever는 무시한다.
		String xtText = "";
		
		try
		{
			XTParser parser = new XTParser();
			File xtFile = new File(path);
			// The parser runs only when the file exists. A missing file or a false parse result
			// gives the fixed not-found text, and an exception gives the parse-error text, so the
			// initial empty string is always replaced.
			if(xtFile.exists() && parser.parsingXML(path)){
				xtText = parser.getText();
			}
			else{
				xtText = "파일이 없거나 루트 권한이 없습니다.";
			}
		}
		catch(Exception e){
			xtText = "파싱하는 중 에러가 발생하였습니다.";
			e.printStackTrace();
		}
		
		return xtText;
	}
	
	public MmsContentItem query(Context context, int rootid, boolean isReceiver)
	{
		MmsContentItem mmsItem = new MmsContentItem();
		mmsItem.rootid = rootid;
		
		Cursor cursor = null;
		try {
			// rootid is put into the selection as a quoted literal, and every part row updates the
			// same MmsContentItem.
			cursor = context.getContentResolver().query(
					MessageDefine.MMS_CONTENTS_URI,
					CONTENT_PROJECTION,
					"rootid='" + rootid + "'",
					null,
					null);
			
			if (cursor != null && cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					do {
						int mediatype = cursor.getInt(0);		
						String filepath = cursor.getString(1);
						
						// type is overwritten on each row, so it ends as the media type of the
						// last part.
						mmsItem.type = mediatype;
						// Row order matters. A type 1 text part replaces any earlier message,
						// while a type 5 row supplies its file name only if message is still
						// empty, so a file name after a text part is ignored.
						switch(mediatype)
						{
						case 1:
							mmsItem.message = getXtText(filepath, isReceiver);
							break;
						case 2:
							Bitmap bmp = getImage(filepath, isReceiver);
							if(bmp != null)
								mmsItem.imgs.add(bmp);

							break;
						case 4:
							mmsItem.img = getVideoImage(filepath, isReceiver);
							// This appends a "(video)" line: a null message becomes "(video)" and
							// "hi" becomes "hi\n(video)". A later video part replaces img.
							if(mmsItem.img != null)
								mmsItem.message = (mmsItem.message == null ? "" : mmsItem.message + "\n") + "(video)";
							break;

						case 5:
							if(TextUtils.isEmpty(mmsItem.message))
								mmsItem.message = cursor.getString(2);
							break;
						default: break;
						}
						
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
		
		return mmsItem;
	}
	
	public MmsContentItem query2(Context context, int rootid, boolean isReceiver)
	{
		MmsContentItem mmsItem = new MmsContentItem();
		mmsItem.rootid = rootid;
		
		Cursor cursor = null;
		try {
			// Part handling is the same as in query(), but the rows come from the MMSContent table
			// of the backup manager instead of the provider.
			cursor = BackupManager.getInstance().query(
					"MMSContent",
					CONTENT_PROJECTION,
					"rootid='" + rootid + "'",
					null,
					null,
					null,
					null);
			
			if (cursor != null && cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					do {
						int mediatype = cursor.getInt(0);		
						String filepath = cursor.getString(1);
						
						mmsItem.type = mediatype;
						switch(mediatype)
						{
						case 1:
							mmsItem.message = getXtText(filepath, isReceiver);
							break;
						case 2:
							Bitmap bmp = getImage(filepath, isReceiver);
							if(bmp != null)
								mmsItem.imgs.add(bmp);

							break;
						case 4:
							mmsItem.img = getVideoImage(filepath, isReceiver);
							if(mmsItem.img != null)
								mmsItem.message = (mmsItem.message == null ? "" : mmsItem.message + "\n") + "(video)";
							break;

						case 5:
							if(TextUtils.isEmpty(mmsItem.message))
								mmsItem.message = cursor.getString(2);
							break;
						default: break;
						}
						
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
		
		return mmsItem;
	}

	public Vector<MmsItem> run(Context context) {
		Cursor cursor = null;
		try {			
			cursor = context.getContentResolver().query(
					MessageDefine.MMS_URI,
					MMS_PROJECTION,
					null,
					null,
					null);
			
			if (cursor != null && cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					// The list is cleared only once the root query returns a row, so an empty
					// result or an exception keeps the previous list.
					mMmsList.clear();
					do {
						String rootid = cursor.getString(0);

						MmsItem mmsItem = new MmsItem(rootid, cursor.getString(1));
						Cursor detailCursor = null;
						
						// Each root gets its own part query. A failure there is caught here, so
						// the item is still added with the parts read so far.
						try {
							detailCursor = context.getContentResolver().query(
									MessageDefine.MMS_CONTENTS_URI,
									CONTENT_PROJECTION,
									"rootid='" + rootid + "'",
									null,
									null);
							
							if (detailCursor != null && detailCursor.getCount() > 0)
							{
								if (detailCursor.moveToFirst())
								{
									do {
										int mediatype = detailCursor.getInt(0);		
										String filepath = detailCursor.getString(1);
										
										mmsItem.mDetailList.add(new MmsDetailItem(rootid, mediatype, filepath));
									} while (detailCursor.moveToNext());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (detailCursor != null && !detailCursor.isClosed()) {
								detailCursor.close();
								detailCursor = null;
							}
						}
						
						mMmsList.add(mmsItem);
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
		return mMmsList;
	}
	
	public class MmsDetailItem
	{
		public String rootid;
		public int mediatype;
		public String filepath;
		
		public MmsDetailItem(String rootid, int mediatype, String filepath) {
			this.rootid = rootid;
			this.mediatype = mediatype;
			this.filepath = filepath;
		}
	}

	/**
	 * One MMS root with its Message text and the raw part rows found for it, with no decoded
	 * media.
	 */
	public class MmsItem {
		public String rootid;
		public String message;
		public Vector<MmsDetailItem> mDetailList = new Vector<MmsDetailItem>();

		public MmsItem(String rootid, String message) {
			this.rootid = rootid;
			this.message = message;
		}
	}

	public Vector<MmsItem> gets()
	{
		return mMmsList;
	}
}
