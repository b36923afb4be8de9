/*
 * Backs up message data from a content provider into small XML files inside a per-backup folder on
 * external storage, and restores rows from those files; it also holds a few UI helpers for a font,
 * slide-in animations and rounded avatars. Each backup method queries one provider table with its
 * projection. It writes every non-null column as a <column name=...> element inside <Row>
 * elements, wrapped in <bSMS><MsgData>, and saves the file to SDCARD_PATH/BACKUP_PATH/dir. The
 * get*Table methods read the same columns by position into record objects instead.
 * backupMessageRootTableToXML also fills a caller's list with RootIDs whose SubType is 1, and
 * backupMmsContentTable copies each attachment through RootManager.cmd. restoreMessage and
 * restoreMmsContent stream such a file back with a pull parser and insert one row per <Row>, while
 * saveProfile writes a summary file beside the data files.
 */
package com.pribedex.shreG.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.pribedex.shreG.db.record.MessageRoot;
import com.pribedex.shreG.db.record.Mms;
import com.pribedex.shreG.db.record.MmsContent;
import com.pribedex.shreG.message.MessageDefine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MsgUtils {

	/**
	 * File name saveProfile uses for the summary it writes into a backup folder.
	 */
	public static final String PROFILE_XML = "profile.xml";
	/**
	 * Cached result of getFont, shared by all callers; stays null until a load succeeds.
	 */
	private static Typeface mTypeface = null;


	/**
	 * Parser states for the restore methods. TAG_NONE must stay the lowest value, because a
	 * closing column tag stores its text only while the state is above it; the state drops back to
	 * TAG_NONE after each stored column so a value is put once.
	 */
	static final int TAG_NONE = 0;
	static final int TAG_BSMS = 1;
	static final int TAG_MSGDATA = 2;
	static final int TAG_ROW = 3;
	static final int TAG_COLUMN = 4;


	/**
	 * Read once when the class is loaded, so later changes to external storage are not seen. Every
	 * backup and restore path is built as SDCARD_PATH/BACKUP_PATH/<folder>.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String BACKUP_PATH = "ShreG";

	/**
	 * Loads the typeface from a fixed file on first use and caches it in mTypeface. If creation
	 * throws a RuntimeException the field stays null, so null is returned and the next call tries
	 * the file again.
	 */
	public static Typeface getFont() {

		if (mTypeface == null) {

			try {
				mTypeface = Typeface.createFromFile("/sdcard/bSMS/fonts/bsms.ttf");
			}
			catch(RuntimeException e) {

				e.getStackTrace();
			}
		}
		return mTypeface;
	}

	/**
	 * Fades the panel in from transparent while moving it from one own height above its place (Y
	 * from -1.0 to 0.0 of its height) down to rest, both over 1000 ms. The true argument makes the
	 * two parts share one interpolator so they stay in step.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel) {

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1000);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(1000);
		set.addAnimation(animation);

		panel.startAnimation(set);
	}

	/**
	 * Same fade-and-slide as the ViewGroup overload, but over 250 ms and starting one own height
	 * below its place (Y from 1.0 to 0.0), so the view rises into position.
	 */
	public static void setLayoutAnim_slidedownfromtop(View panel, Animation.AnimationListener listener) {

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(250);
		set.addAnimation(animation);
		// The listener is attached to the translate animation, not to the set that is started.
		animation.setAnimationListener(listener);

		panel.startAnimation(set);
	}

	/**
	 * Side in pixels of every bitmap getRoundBitmap builds, whatever the input size.
	 */
	private static final int AVATAR_SIZE = 55;

	/**
	 * Scales the input to an AVATAR_SIZE square, then masks it to a rounded rectangle with the
	 * given corner radius. Example: a 200x100 photo is stretched to 55x55, so the aspect ratio is
	 * not kept, and with radius 6 each corner is cut on a 6 px radius while the rest stays opaque.
	 * When the 55x55 target can't be created, the scaled copy, or else the input, is returned
	 * unrounded.
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap, float radius) {

		// Make sure the input bitmap size is right.
		Bitmap cropped = Bitmap.createScaledBitmap(bitmap, AVATAR_SIZE, AVATAR_SIZE, true);

		Bitmap rounded = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
		if(rounded != null && bitmap != null) {

			Canvas canvas = new Canvas(rounded);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, AVATAR_SIZE, AVATAR_SIZE);
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			// Clear to fully transparent so pixels outside the rounded shape stay clear in the
			// result.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			// The rounded rectangle is the mask. It has to be drawn before the mode change,
			// because SRC_IN then keeps the bitmap only where this shape is already opaque; its
			// anti-aliased edge gives soft corners.
			canvas.drawRoundRect(rectF, radius, radius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// Source and destination rects are both 55x55, so the scaled copy is drawn 1:1.
			canvas.drawBitmap(cropped, rect, rect, paint);
			// The scaled copy is only an intermediate; the returned bitmap holds the final pixels.
			cropped.recycle();
		}
		else if(cropped != null) rounded = cropped;
		else rounded = bitmap;

		return rounded;
	}

	/**
	 * Same as the two-argument overload with the corner radius fixed at 6.
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap) throws Exception {
		// Make sure the input bitmap size is right.
		Bitmap cropped = Bitmap.createScaledBitmap(bitmap, AVATAR_SIZE, AVATAR_SIZE, true);

		Bitmap rounded = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
		if(rounded != null && bitmap != null) {

			Canvas canvas = new Canvas(rounded);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, AVATAR_SIZE, AVATAR_SIZE);
			final RectF rectF = new RectF(rect);
			final float roundPx = 6;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(cropped, rect, rect, paint);
			cropped.recycle();
		}
		else if(cropped != null) rounded = cropped;
		else rounded = bitmap;

		return rounded;
	}


	/**
	 * Writes every MMS row matched by filter (a selection with no arguments; null selects all) to
	 * mms.xml in backup folder dir. Null columns are left out of the row, ints are written with
	 * getInt, and text goes through htmlEncode so characters such as & and < can't break the XML.
	 * Returns false when the file can't be created or written, and true otherwise, even if no rows
	 * matched.
	 */
	public static boolean backupMmsTable(Context context, String filter, String dir) {

		Cursor cursor = context.getContentResolver().query(MessageDefine.MMS_URI, Mms.PROJECTION, filter, null, null);

		// The whole document is kept in memory and written in one call at the end, so memory use
		// grows with the number of rows.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<bSMS>");
		sb.append("<MsgData>");

		// With no matching rows the file still gets the empty <bSMS><MsgData> wrapper.
		if(cursor.getCount() > 0) {

			if(cursor.moveToFirst()) {

				do {

					sb.append("<Row>");

					String columnName;
					int i=0;

					//IDX
					i = 0;
					// Column positions must match the order of Mms.PROJECTION; the index picks
					// both the value and the element's name attribute.
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//RootID
					i = 1;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//UploadEtag
					i = 2;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ContentFile
					i = 3;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ContentRange
					i = 4;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//TotalContentLength
					i = 5;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//RecvFlag
					i = 6;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//DeliveryReport
					i = 7;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//SenderVisibility
					i = 8;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//ReceiverMDN
					i = 9;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//DeliveryTime
					i = 10;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//Message
					i = 11;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//Thumbnail
					i = 12;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ContentIDs
					i = 13;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//Color
					i = 14;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//MessageID
					i = 15;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ReservedData1
					i = 16;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ReservedData2
					i = 17;
					if(!cursor.isNull(i)) {
						columnName = Mms.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}

					sb.append("</Row>");
				} while(cursor.moveToNext());
			}
		}
		cursor.close();
		sb.append("</MsgData>");
		sb.append("</bSMS>");

		File path = new File(SDCARD_PATH, BACKUP_PATH + File.separator + dir);
		// mkdir creates only this last folder. If SDCARD_PATH/BACKUP_PATH is missing it fails, the
		// FileOutputStream below throws FileNotFoundException, and the method returns false.
		if(!path.exists()) path.mkdir();

		// An existing mms.xml in this folder is overwritten.
		File file = new File(path, "mms.xml");

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(file);
			// Encoded as UTF-8 to match the encoding the XML declaration names.
			fos.write(sb.toString().getBytes("UTF8"));
		}
		catch(FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}
		catch(IOException e) {

			e.printStackTrace();
			return false;
		}
		finally {

			if(fos != null) {

				try {

					fos.close();
				}
				catch(IOException e) {

					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Reads the MMS rows matched by filter into Mms records, one per row, in cursor order, and
	 * returns an empty vector when nothing matches. Values are taken by position, so the
	 * assignments must follow the order of Mms.PROJECTION.
	 */
	public static Vector<Mms> getMmsTable(Context context, String filter) {

		Cursor cursor = context.getContentResolver().query(MessageDefine.MMS_URI, Mms.PROJECTION, filter, null, null);
		Vector<Mms> mmses = new Vector<Mms>();

		if(cursor.getCount() > 0) {

			if(cursor.moveToFirst()) {

				do {

					int i = 0;
					Mms mms = new Mms();

					//IDX
					i = 0;
					mms.IDX = cursor.getInt(i++);


					//RootID
					i = 1;
					mms.RootID = cursor.getString(i++);


					//UploadEtag
					i = 2;
					mms.UploadEtag = cursor.getString(i++);


					//ContentFile
					i = 3;
					mms.ContentFile = cursor.getString(i++);


					//ContentRange
					i = 4;
					mms.ContentRange = cursor.getInt(i++);


					//TotalContentLength
					i = 5;
					mms.TotalContentLength = cursor.getInt(i++);


					//RecvFlag
					i = 6;
					mms.RecvFlag = cursor.getInt(i++);


					//DeliveryReport
					i = 7;
					mms.DeliveryReport = cursor.getInt(i++);


					//SenderVisibility
					i = 8;
					mms.SenderVisibility = cursor.getInt(i++);


					//ReceiverMDN
					i = 9;
					mms.ReceiverMDN = cursor.getString(i++);


					//DeliveryTime
					i = 10;
					mms.DeliveryTime = cursor.getString(i++);


					//Message
					i = 11;
					mms.Message = cursor.getString(i++);


					//Thumbnail
					i = 12;
					mms.Thumbnail = cursor.getString(i++);


					//ContentIDs
					i = 13;
					mms.ContentIDs = cursor.getString(i++);


					//Color
					i = 14;
					mms.Color = cursor.getString(i++);


					//MessageID
					i = 15;
					mms.MessageID = cursor.getString(i++);


					//ReservedData1
					i = 16;
					mms.ReservedData1 = cursor.getString(i++);


					//ReservedData2
					i = 17;
					mms.ReservedData2 = cursor.getString(i++);

					mmses.add(mms);
				} while(cursor.moveToNext());
			}
		}

		if(cursor != null) cursor.close();
		return mmses;
	}

	// Wraps a value in single quotes for the shell, escaping embedded quotes.
	private static String shellQuote(String value) {

		// Example: it's becomes 'it'\''s'. The quote closes, an escaped quote is added and a new
		// quoted part opens, so the shell sees one literal word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Writes the MMS content rows matched by filter to mmscontent.xml in backup folder dir, as
	 * backupMmsTable does, and also copies each row's FilePath file into a send or receive
	 * subfolder of that folder. Returns false if the XML can't be written; otherwise it returns
	 * copied, which turns false once any copy command reports failure, while the XML still lists
	 * every row.
	 */
	public static boolean backupMmsContentTable(Context context, String filter, String dir) {

		Cursor cursor = context.getContentResolver().query(MessageDefine.MMS_CONTENTS_URI, MmsContent.PROJECTION, filter, null, null);

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<bSMS>");
		sb.append("<MsgData>");

		File path = new File(SDCARD_PATH, BACKUP_PATH + File.separator + dir);
		if(!path.exists()) path.mkdir();

		// Both subfolders are created up front, even when no row needs them, because the copies
		// for one backup can go to either.
		File sendPath = new File(path, "send");
		if(!sendPath.exists()) sendPath.mkdir();
		File receivePath = new File(path, "receive");
		if(!receivePath.exists()) receivePath.mkdir();
		// Stays true only while every attachment is copied into the backup.
		boolean copied = true;

		// Attachments are copied while the rows are read, so all copying is finished before the
		// XML file is written.
		if(cursor.getCount() > 0) {

			if(cursor.moveToFirst()) {
				do {

					sb.append("<Row>");

					String columnName;
					int i=0;

					//ContentIDX
					i = 0;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//RootID
					i = 1;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//MediaType
					i = 2;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//ContentType
					i = 3;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ContentID
					i = 4;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ContentUsage
					i = 5;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//ServiceType
					i = 6;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//FileName
					i = 7;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//FilePath
					i = 8;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						// The XML keeps the original location; the copy below only decides where
						// the backup stores the file.
						String contentPath = cursor.getString(i);
						sb.append(TextUtils.htmlEncode(contentPath));

						{
							// Copy the attachment into the backup's send or receive folder.
							String filename = contentPath.substring(contentPath.lastIndexOf(File.separator)+1);
							// Only the part after the last separator is kept as the target name. A
							// path goes to receive when "/receive/" occurs after its first
							// character. For example, /data/app/receive/a.jpg goes to
							// receive/a.jpg, while any other path, including one that starts with
							// /receive/, goes to send.
							boolean receive = contentPath.indexOf("/receive/") > 0;
							String targetpath;
							if(receive) targetpath = receivePath.getAbsolutePath() + File.separator + filename;
							else targetpath = sendPath.getAbsolutePath() + File.separator + filename;

							// The file is copied by a cat redirection run through RootManager.cmd.
							// Both paths are single-quoted by shellQuote so spaces or quotes in
							// names stay part of the path. A false result only marks the backup as
							// incomplete, and the loop goes on with the next row.
							if(!RootManager.cmd("cat " + shellQuote(contentPath) + " > " + shellQuote(targetpath) + "\n")) {
								copied = false;
							}
						}

						sb.append("</column>");
					}


					//ReservedData1
					i = 9;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ReservedData2
					i = 10;
					if(!cursor.isNull(i)) {
						columnName = MmsContent.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}

					sb.append("</Row>");
				} while(cursor.moveToNext());
			}
		}

		cursor.close();
		sb.append("</MsgData>");
		sb.append("</bSMS>");

		File file = new File(path, "mmscontent.xml");

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF8"));
		}
		catch(FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}
		catch(IOException e) {

			e.printStackTrace();
			return false;
		}
		finally {

			if(fos != null) {

				try {

					fos.close();
				}
				catch(IOException e) {

					e.printStackTrace();
				}
			}
		}
		// True only when the XML was written and every copy command succeeded.
		return copied;
	}

	/**
	 * Reads the matched MMS content rows into MmsContent records in cursor order, by position in
	 * MmsContent.PROJECTION, and returns an empty vector when nothing matches.
	 */
	public static Vector<MmsContent> getMmsContentTable(Context context, String filter) {

		Cursor cursor = context.getContentResolver().query(MessageDefine.MMS_CONTENTS_URI, MmsContent.PROJECTION, filter, null, null);
		Vector<MmsContent> mmsContents = new Vector<MmsContent>();

		if(cursor.getCount() > 0) {

			if(cursor.moveToFirst()) {

				do {

					int i = 0;
					MmsContent content = new MmsContent();

					//ContentIDX
					i = 0;
					content.ContentIDX = cursor.getInt(i++);


					//RootID
					i = 1;
					content.RootID = cursor.getString(i++);


					//MediaType
					i = 2;
					content.MediaType = cursor.getInt(i++);


					//ContentType
					i = 3;
					content.ContentType = cursor.getString(i++);


					//ContentID
					i = 4;
					content.ContentID = cursor.getString(i++);


					//ContentUsage
					i = 5;
					content.ContentUsage = cursor.getInt(i++);


					//ServiceType
					i = 6;
					content.ServiceType = cursor.getInt(i++);


					//FileName
					i = 7;
					content.FileName = cursor.getString(i++);


					//FilePath
					i = 8;
					content.FilePath = cursor.getString(i++);


					//ReservedData1
					i = 9;
					content.ReservedData1 = cursor.getString(i++);


					//ReservedData2
					i = 10;
					content.ReservedData2 = cursor.getString(i++);

					mmsContents.add(content);
				} while(cursor.moveToNext());
			}
		}

		if(cursor != null) cursor.close();
		return mmsContents;
	}

	/**
	 * Writes the message rows whose display column equals mdn to messageroot.xml in backup folder
	 * dir, passing mdn as a bound argument. While writing, the RootID of each row whose SubType is
	 * 1 is appended to mmsList; the caller supplies this list, and it is added to rather than
	 * cleared. Returns false only when the file can't be written.
	 */
	public static boolean backupMessageRootTableToXML(Context context, String mdn, String dir, Vector<Integer> mmsList) {

		String filter = "display=?";
		Cursor cursor = context.getContentResolver().query(MessageDefine.MESSAGE_URI, MessageRoot.PROJECTION, filter, new String[] {mdn}, null);

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<bSMS>");
		sb.append("<MsgData>");

		if(cursor.getCount() > 0) {

			if(cursor.moveToFirst()) {

				do {

					sb.append("<Row>");

					String columnName;
					int i=0;
					// Reset for each row and set from the RootID column, which comes before
					// SubType, so mmsList receives this row's id. A row with a null RootID adds 0.
					int _id=0;

					//RootID
					i = 0;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						_id = cursor.getInt(i);
						sb.append(_id);
						sb.append("</column>");
					}


					//RegTime
					i = 1;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//MainType
					i = 2;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//SubType
					i = 3;
					int subType = 0;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						subType = cursor.getInt(i);
						sb.append(subType);
						sb.append("</column>");

						// Only rows with SubType 1 are listed; hasMMS filters on the same value.
						if(subType == 1) {

							mmsList.add(_id);
						}
					}


					//DetailType
					i = 4;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//STATUS
					i = 5;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//MDN1st
					i = 6;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//MDN2nd
					i = 7;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//DISPLAY
					i = 8;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//CHOSUNG
					i = 9;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//TITLE
					i = 10;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//CallBackURL
					i = 11;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//TID
					i = 12;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(cursor.getInt(i));
						sb.append("</column>");
					}


					//CommonID
					i = 13;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//AID
					i = 14;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//AppSpecificData
					i = 15;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						// This blob is decoded with the platform default charset and wrapped in
						// CDATA instead of being entity-encoded. A pull parser's next() reports
						// CDATA content as ordinary text, so restore gets it back as a string.
						byte[] bytes = cursor.getBlob(i);
						sb.append("<![CDATA[");
						sb.append(new String(bytes));
						sb.append("]]>");
						sb.append("</column>");
					}


					//RawSmsPdu
					i = 16;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ReservedData1
					i = 17;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}


					//ReservedData2
					i = 18;
					if(!cursor.isNull(i)) {
						columnName = MessageRoot.PROJECTION[i];

						sb.append("<column name=\"");
						sb.append(columnName);
						sb.append("\">");

						sb.append(TextUtils.htmlEncode(cursor.getString(i)));
						sb.append("</column>");
					}

					sb.append("</Row>");
				} while(cursor.moveToNext());
			}
		}
		cursor.close();
		sb.append("</MsgData>");
		sb.append("</bSMS>");

		File path = new File(SDCARD_PATH, BACKUP_PATH + File.separator + dir);
		if(!path.exists()) path.mkdir();

		File file = new File(path, "messageroot.xml");

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF8"));
		}
		catch(FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}
		catch(IOException e) {

			e.printStackTrace();
			return false;
		}
		finally {

			if(fos != null) {

				try {

					fos.close();
				}
				catch(IOException e) {

					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Reports whether any message row has mdn1st equal to the given value and subtype 1, by
	 * counting the matching rows; no column values are read.
	 */
	public static boolean hasMMS(Context context, String mdn1st) {

		String filter = "mdn1st=? AND subtype=1";
		Cursor cursor = context.getContentResolver().query(MessageDefine.MESSAGE_URI, MessageRoot.PROJECTION, filter, new String[] {mdn1st}, null);
		int count = cursor.getCount();

		if(cursor != null) cursor.close();
		return count > 0;
	}

	/**
	 * Loads message rows into MessageRoot records in cursor order. A null mdn means no selection,
	 * so every row is returned. An mdn such as "RootID IN (3,7)" is used as the whole selection
	 * with no arguments, and any other value is matched exactly against display as a bound
	 * argument.
	 */
	public static Vector<MessageRoot> getMessageRootTable(Context context, String mdn) {

		String filter = null;
		String[] filterArgs = null;

		if(mdn != null) {

			// A value ending in ')' is taken as a ready-made selection.
			if(!mdn.endsWith(")")) {
				filter = "display=?";
				filterArgs = new String[] {mdn};
			}
			else filter = mdn;
		}
		Cursor cursor = context.getContentResolver().query(MessageDefine.MESSAGE_URI, MessageRoot.PROJECTION, filter, filterArgs, null);
		Vector<MessageRoot> messageRoots = new Vector<MessageRoot>();

		if(cursor.getCount() > 0) {

			if(cursor.moveToFirst()) {

				do {

					int i = 0;
					MessageRoot messageRoot = new MessageRoot();

					//RootID
					i = 0;
					messageRoot.RootID = cursor.getInt(i++);


					//RegTime
					i = 1;
					messageRoot.RegTime = cursor.getString(i++);


					//MainType
					i = 2;
					messageRoot.MainType = cursor.getInt(i++);


					//SubType
					i = 3;
					messageRoot.SubType = cursor.getInt(i++);


					//DetailType
					i = 4;
					messageRoot.DetailType = cursor.getInt(i++);


					//STATUS
					i = 5;
					messageRoot.Status = cursor.getInt(i++);


					//MDN1st
					i = 6;
					messageRoot.MDN1st = cursor.getString(i++);


					//MDN2nd
					i = 7;
					messageRoot.MDN2nd = cursor.getString(i++);


					//DISPLAY
					i = 8;
					messageRoot.Display = cursor.getString(i++);


					//CHOSUNG
					i = 9;
					messageRoot.Chosung = cursor.getString(i++);


					//TITLE
					i = 10;
					messageRoot.Title = cursor.getString(i++);


					//CallBackURL
					i = 11;
					messageRoot.CallBackURL = cursor.getString(i++);


					//TID
					i = 12;
					messageRoot.TID = cursor.getInt(i++);


					//CommonID
					i = 13;
					messageRoot.CommonID = cursor.getString(i++);


					//AID
					i = 14;
					messageRoot.AID = cursor.getString(i++);


					//AppSpecificData
					i = 15;
					messageRoot.AppSpecificData = cursor.getString(i++);


					//RawSmsPdu
					i = 16;
					messageRoot.RawSmsPdu = cursor.getBlob(i++);


					//ReservedData1
					i = 17;
					messageRoot.ReservedData1 = cursor.getString(i++);


					//ReservedData2
					i = 18;
					messageRoot.ReservedData2 = cursor.getString(i++);

					messageRoots.add(messageRoot);
				} while(cursor.moveToNext());
			}
		}

		if(cursor != null) cursor.close();
		return messageRoots;
	}

	/**
	 * Reads one backup XML file and inserts each <Row> into the message table through MESSAGE_URI.
	 * Only the file name and its parent folder's name are taken from filePath; the file is then
	 * looked up under SDCARD_PATH/BACKUP_PATH, so a file outside a direct subfolder of the backup
	 * root isn't found. Returns quietly when the folder or file is missing, on a parse or read
	 * error, or at the first unknown closing tag, and rows inserted before that stay inserted.
	 */
	public static void restoreMessage(Context context, String filePath) {

		FileInputStream fis = null;
		try {

			// With no separator, idx is -1: name is then the whole filePath and the folder name is
			// empty, so the file is looked for directly in the backup root.
			int idx = filePath.lastIndexOf(File.separator);
			String name = filePath.substring(idx+1);
			// The folder that holds the file, e.g. "20140102" for ".../ShreG/20140102/mms.xml".
			String dirName = new File(filePath.substring(0, idx+1)).getName();

			File path = new File(SDCARD_PATH, BACKUP_PATH + File.separator + dirName);
			if(!path.exists()) {

				return;
			}
			File file = new File(path, name);

			try {

				fis = new FileInputStream(file);
			}
			catch(FileNotFoundException e1) {

				e1.printStackTrace();
				return;
			}

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();
			// Read as UTF-8, the encoding the backup methods write.
			xpp.setInput(fis, "UTF8");

			int type = xpp.getEventType();
			String tag = "";
			String columnName = "";
			String text = "";

			int currentTag = TAG_NONE;
			ContentValues cv = null;

			while(type != XmlPullParser.END_DOCUMENT) {

				switch (type) {

				case XmlPullParser.START_TAG:

					// text is cleared at every start tag, so an empty <column> element stores an
					// empty string rather than the previous column's text.
					text = "";
					tag = xpp.getName();

					if(tag.equals("bSMS")) {

						currentTag = TAG_BSMS;
					}
					else if(tag.equals("MsgData")) {

						currentTag = TAG_MSGDATA;
					}
					else if(tag.equals("Row")) {

						currentTag = TAG_ROW;
						// A fresh ContentValues for each row, so values from one row never carry
						// into the next.
						cv = new ContentValues();
					}
					else if(tag.equals("column")) {

						currentTag = TAG_COLUMN;
						// The name comes from the first attribute, matching the single name
						// attribute the backup methods write.
						columnName = xpp.getAttributeValue(0);
					}
					break;

				case XmlPullParser.TEXT:

					// The text is kept whatever the state; the closing column tag decides whether
					// it is used.
					text = xpp.getText();
					switch(currentTag) {

					case TAG_NONE:
						break;
					case TAG_BSMS:
						break;
					case TAG_MSGDATA:
						break;
					case TAG_ROW:

						break;
					case TAG_COLUMN:
						break;
					}
					break;

				case XmlPullParser.END_TAG:

					tag = xpp.getName();
					// TotalCount is accepted as a closing tag and only resets the state instead of
					// ending the restore.
					if(tag.equals("TotalCount")) {

						currentTag = TAG_NONE;
					}
					else if(tag.equals("bSMS")) {

						currentTag = TAG_NONE;
					}
					else if(tag.equals("MsgData")) {

						currentTag = TAG_NONE;
					}
					else if(tag.equals("Row")) {

						currentTag = TAG_NONE;
						// A row is inserted only at its closing tag, after all its columns are in
						// cv. Every value goes in as the text read, not converted to a number.
						Uri result = context.getContentResolver().insert(MessageDefine.MESSAGE_URI, cv);
						result.getLastPathSegment();
					}
					else if(tag.equals("column")) {

						// Put only once: the state drops to TAG_NONE after storing, so a second
						// closing column tag without a new start tag is ignored.
						if(currentTag > TAG_NONE) {

							cv.put(columnName, text);
							currentTag = TAG_NONE;
						}
					}
					else {

						// An unknown closing tag ends the restore.
						return;
					}
					break;
				}

				type = xpp.next();
			}
		}
		catch(XmlPullParserException e) {

			e.printStackTrace();
		}
		catch(IOException e) {

			e.printStackTrace();
		}
		finally {

			if(fis != null) {

				try {

					fis.close();
				}
				catch(IOException ioe) {

					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same parsing as restoreMessage, but each row is inserted through MMS_CONTENTS_URI. The
	 * attachment files copied by backupMmsContentTable are not touched here; rows get their
	 * FilePath text as stored in the XML.
	 */
	public static void restoreMmsContent(Context context, String filePath) {

		FileInputStream fis = null;
		try {

			int idx = filePath.lastIndexOf(File.separator);
			String name = filePath.substring(idx+1);
			// The folder that holds the file, e.g. "20140102" for ".../ShreG/20140102/mms.xml".
			String dirName = new File(filePath.substring(0, idx+1)).getName();

			File path = new File(SDCARD_PATH, BACKUP_PATH + File.separator + dirName);
			if(!path.exists()) {

				return;
			}
			File file = new File(path, name);

			try {

				fis = new FileInputStream(file);
			}
			catch(FileNotFoundException e1) {

				e1.printStackTrace();
				return;
			}

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(fis, "UTF8");

			int type = xpp.getEventType();
			String tag = "";
			String columnName = "";
			String text = "";

			int currentTag = TAG_NONE;
			ContentValues cv = null;

			while(type != XmlPullParser.END_DOCUMENT) {

				switch (type) {

				case XmlPullParser.START_TAG:

					text = "";
					tag = xpp.getName();

					if(tag.equals("bSMS")) {

						currentTag = TAG_BSMS;
					}
					else if(tag.equals("MsgData")) {

						currentTag = TAG_MSGDATA;
					}
					else if(tag.equals("Row")) {

						currentTag = TAG_ROW;
						cv = new ContentValues();
					}
					else if(tag.equals("column")) {

						currentTag = TAG_COLUMN;
						columnName = xpp.getAttributeValue(0);
					}
					break;

				case XmlPullParser.TEXT:

					text = xpp.getText();
					switch(currentTag) {

					case TAG_NONE:
						break;
					case TAG_BSMS:
						break;
					case TAG_MSGDATA:
						break;
					case TAG_ROW:

						break;
					case TAG_COLUMN:
						break;
					}
					break;

				case XmlPullParser.END_TAG:

					tag = xpp.getName();
					if(tag.equals("TotalCount")) {

						currentTag = TAG_NONE;
					}
					else if(tag.equals("bSMS")) {

						currentTag = TAG_NONE;
					}
					else if(tag.equals("MsgData")) {

						currentTag = TAG_NONE;
					}
					else if(tag.equals("Row")) {

						currentTag = TAG_NONE;
						// One insert per closing Row tag, as in restoreMessage.
						Uri result = context.getContentResolver().insert(MessageDefine.MMS_CONTENTS_URI, cv);
						result.getLastPathSegment();
					}
					else if(tag.equals("column")) {

						if(currentTag > TAG_NONE) {

							cv.put(columnName, text);
							currentTag = TAG_NONE;
						}
					}
					else {

						// An unknown closing tag ends the restore.
						return;
					}
					break;
				}

				type = xpp.next();
			}
		}
		catch(XmlPullParserException e) {

			e.printStackTrace();
		}
		catch(IOException e) {

			e.printStackTrace();
		}
		finally {

			if(fis != null) {

				try {

					fis.close();
				}
				catch(IOException ioe) {

					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes profile.xml into backup folder dir with one <info> element whose attributes summarise
	 * the backup. The sms count is smscount minus mmscount, so 10 messages of which 3 are MMS give
	 * sms='7' mms='3'. Name and phone pass through String.valueOf, so null becomes the text
	 * "null", and are then entity-encoded because they sit inside single-quoted attributes; folder
	 * and date are written as given. Returns false when the file can't be written.
	 */
	public static boolean saveProfile(Context context, String date, String dir, int smscount, int mmscount, String peopleName, String phoneNo) {

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<profile>");
		sb.append("<info sms='");
		sb.append(smscount-mmscount);
		sb.append("' mms='");
		sb.append(mmscount);
		sb.append("' folder='");
		sb.append(dir);
		sb.append("' name='");
		sb.append(TextUtils.htmlEncode(String.valueOf(peopleName)));
		sb.append("' phone='");
		sb.append(TextUtils.htmlEncode(String.valueOf(phoneNo)));
		sb.append("' date='");
		sb.append(date);
		sb.append("'>");
		sb.append("</info>");
		sb.append("</profile>");

		// Same folder rule as the table backups; the folder is created here if saveProfile runs
		// first.
		File path = new File(SDCARD_PATH, BACKUP_PATH + File.separator + dir);
		if(!path.exists()) path.mkdir();

		File file = new File(path, PROFILE_XML);

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF8"));
		}
		catch(FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}
		catch(IOException e) {

			e.printStackTrace();
			return false;
		}
		finally {

			if(fos != null) {

				try {

					fos.close();
				}
				catch(IOException e) {

					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Returns, at positions 0, 1 and 2, the largest RootID among message rows whose maintype isn't
	 * 10000, the largest MMS IDX and the largest ContentIDX. Each query passes a MAX aggregate as
	 * its only projected column, which is read at index 0. An entry stays 0 when its cursor is
	 * null or has no rows.
	 */
	public static int[] getIdx(Context context) {

		int[] rootID = new int[3];

		Cursor rootidcursor = context.getContentResolver().query(MessageDefine.MESSAGE_URI, new String[] {"MAX(RootID)"}, "maintype!=10000", null, null);
		if(rootidcursor != null && rootidcursor.getCount() > 0) {

			if(rootidcursor.moveToFirst()) {

				rootID[0] = rootidcursor.getInt(0);
			}
		}
		if(rootidcursor != null) rootidcursor.close();

		Cursor mmsIDCursor = context.getContentResolver().query(MessageDefine.MMS_URI, new String[] {"MAX(IDX)"}, null, null, null);
		if(mmsIDCursor != null && mmsIDCursor.getCount() > 0) {

			if(mmsIDCursor.moveToFirst()) {

				rootID[1] = mmsIDCursor.getInt(0);
			}
		}
		if(mmsIDCursor != null) mmsIDCursor.close();

		Cursor mmsContentIDCursor = context.getContentResolver().query(MessageDefine.MMS_CONTENTS_URI, new String[] {"MAX(ContentIDX)"}, null, null, null);
		if(mmsContentIDCursor != null && mmsContentIDCursor.getCount() > 0) {

			if(mmsContentIDCursor.moveToFirst()) {

				rootID[2] = mmsContentIDCursor.getInt(0);
			}
		}
		if(mmsContentIDCursor != null) mmsContentIDCursor.close();

		return rootID;
	}

	/**
	 * Puts value under key only when it is neither null nor empty, so in those cases the key is
	 * left out of cv instead of being stored.
	 */
	public static void putString(ContentValues cv, String key, String value) {

		if(!TextUtils.isEmpty(value)) cv.put(key, value);
	}
}
