/*
 * Holds one row of the Mms table, with a public field per column and PROJECTION listing the
 * columns in field order. getContentValues turns it into ContentValues for DBManager writes,
 * optionally including the IDX key. Integer columns are always written, so unset ones become 0,
 * while most strings go through MsgUtils.putString.
 */
package com.pribedex.shreG.db.record;

import android.content.ContentValues;

import com.pribedex.shreG.util.MsgUtils;

import java.io.Serializable;

public class Mms implements Serializable {
	private static final long serialVersionUID = 3987514249968243588L;
	public static final String TABLE_NAME = "Mms";

	public static final String[] PROJECTION = {
		"IDX",
		"RootID",
		"UploadEtag",
		"ContentFile",
		"ContentRange",
		"TotalContentLength",
		"RecvFlag",
		"DeliveryReport",
		"SenderVisibility",
		"ReceiverMDN",
		"DeliveryTime",
		"Message",
		"Thumbnail",
		"ContentIDs",
		"Color",
		"MessageID",
		"ReservedData1",
		"ReservedData2"
	};
	
	public int IDX;
	/**
	 * Kept as a String here, whereas MessageRoot holds RootID as an int.
	 */
	public String RootID;
	public String UploadEtag;
	public String ContentFile;
	public int ContentRange;
	public int TotalContentLength;
	public int RecvFlag;
	public int DeliveryReport;
	public int SenderVisibility;
	public String ReceiverMDN;
	public String DeliveryTime;
	public String Message;
	public String Thumbnail;
	public String ContentIDs;
	public String Color;
	public String MessageID;
	public String ReservedData1;
	public String ReservedData2;
	
	public ContentValues getContentValues(boolean bIDX) {
  		ContentValues cv = new ContentValues();
		// With bIDX false the IDX column is omitted from the values.
		if(bIDX) {
			cv.put("IDX", IDX);
		}
		MsgUtils.putString(cv, "RootID", RootID);
		// Unlike the other string columns this one is put directly, so a null UploadEtag is stored
		// as an explicit null instead of passing through MsgUtils.putString.
		cv.put("UploadEtag", UploadEtag);
		MsgUtils.putString(cv, "ContentFile", ContentFile);
		cv.put("ContentRange", ContentRange);
		cv.put("TotalContentLength", TotalContentLength);
		cv.put("RecvFlag", RecvFlag);
		cv.put("DeliveryReport", DeliveryReport);
		cv.put("SenderVisibility", SenderVisibility);
		MsgUtils.putString(cv, "ReceiverMDN", ReceiverMDN);
		MsgUtils.putString(cv, "DeliveryTime", DeliveryTime);
		MsgUtils.putString(cv, "Message", Message);
		MsgUtils.putString(cv, "Thumbnail", Thumbnail);
		MsgUtils.putString(cv, "ContentIDs", ContentIDs);
		MsgUtils.putString(cv, "Color", Color);
		MsgUtils.putString(cv, "MessageID", MessageID);
		MsgUtils.putString(cv, "ReservedData1", ReservedData1);	
		MsgUtils.putString(cv, "ReservedData2", ReservedData2);
		
		return cv;
	}
}
