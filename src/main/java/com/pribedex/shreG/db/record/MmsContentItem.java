/*
 * Mutable holder grouping a message's text, type and root id with its bitmaps.
 */
package com.pribedex.shreG.db.record;

import android.graphics.Bitmap;

import java.util.Vector;

public class MmsContentItem {
	public Bitmap img;
	public int type;
	public int rootid;
	public String message;
	public Vector<Bitmap> imgs = new Vector<Bitmap>();
}
