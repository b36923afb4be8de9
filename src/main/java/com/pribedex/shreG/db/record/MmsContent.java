/*
 * Describes one MmsContent row, a file attached to a message, and can either write it back as
 * ContentValues or copy the attachment into the mmsdata directory through a root shell.
 * getContentValues takes the path to store as a parameter that shadows the FilePath field, so the
 * stored location can differ from the one copyFile reads. copyFile keeps the last two segments of
 * FilePath, e.g. "/x/dir/a.jpg" gives "/dir/a.jpg", and copies dest + that name to MMSDATA + that
 * name.
 */
package com.pribedex.shreG.db.record;

import android.content.ContentValues;

import com.pribedex.shreG.db.DBManager;
import com.pribedex.shreG.util.Log;
import com.pribedex.shreG.util.MsgUtils;
import com.pribedex.shreG.util.RootManager;

import java.io.File;
import java.io.Serializable;

public class MmsContent implements Serializable {
	private static final long serialVersionUID = -7036804057581431651L;
	public static final String	TABLE_NAME	= "MmsContent";
	
	public static final String[] PROJECTION = {
		"ContentIDX",
		"RootID",
		"MediaType",
		"ContentType",
		"ContentID",
		"ContentUsage",
		"ServiceType",
		"FileName",
		"FilePath",
		"ReservedData1",
		"ReservedData2"
	};
	
	/**
	 * Integer columns start at 0; string columns stay null until set.
	 */
	public int ContentIDX = 0;
	public String RootID;
	public int MediaType = 0;
	public String ContentType;
	public String ContentID;
	public int ContentUsage = 0;
	public int ServiceType = 0;
	public String FileName;
	public String FilePath;
	public String ReservedData1;
	public String ReservedData2;
		
	/**
	 * The FilePath parameter, not the field, is what gets stored.
	 */
	public ContentValues getContentValues(String FilePath, boolean bIDX) {
		ContentValues cv = new ContentValues();
		if(bIDX) {
			cv.put("ContentIDX", ContentIDX);
		}
		MsgUtils.putString(cv, "RootID", RootID);
		cv.put("MediaType", MediaType);
		MsgUtils.putString(cv, "ContentType", ContentType); 
		MsgUtils.putString(cv, "ContentID", ContentID);
		cv.put("ContentUsage", ContentUsage);
		cv.put("ServiceType", ServiceType);
		MsgUtils.putString(cv, "FileName", FileName);
		MsgUtils.putString(cv, "FilePath", FilePath);
		MsgUtils.putString(cv, "ReservedData1", ReservedData1);	
		MsgUtils.putString(cv, "ReservedData2", ReservedData2);
		
		return cv;
	}
	
	public void copyFile(String dest) {
		// FilePath needs at least two '/' characters; with fewer, the second search returns -1 and
		// substring throws.
		int idx = this.FilePath.lastIndexOf("/");
		idx = this.FilePath.lastIndexOf("/", idx-1);
		String filename = this.FilePath.substring(idx);

		Log.v("copyFile => " + dest + filename);
		File dst = new File(dest, filename);

		// Nothing happens when the source file is missing, and the shell result is not checked.
		if(dst.exists()) {
			// Both paths are quoted so spaces or quotes in names stay one argument; the
			// redirection creates or truncates the target.
			String cmd = "cat " + shellQuote(dst.getAbsolutePath()) + " > " + shellQuote(DBManager.MMSDATA + filename) + "\n";
			RootManager.cmd(cmd);
		}
	}

	// Wraps a path in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String s) {
		// Example: it's becomes 'it'\''s', closing the quote, adding an escaped quote, and
		// reopening.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
