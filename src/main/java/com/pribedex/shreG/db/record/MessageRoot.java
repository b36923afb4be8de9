/*
 * Holds one row of the MessageRoot table, with a public field named exactly like each column, and
 * converts it back into ContentValues for DBManager.insert or update. PROJECTION lists the same
 * columns in field order for queries. String columns go through MsgUtils.putString, while integer
 * columns are written every time, so an unset int is stored as 0.
 */
package com.pribedex.shreG.db.record;

import android.content.ContentValues;

import com.pribedex.shreG.util.MsgUtils;

import java.io.Serializable;

public class MessageRoot implements Serializable {
	private static final long serialVersionUID = -6693195473141542374L;
	public static final String TABLE_NAME = "MessageRoot";

	/**
	 * Same order as the field declarations, so cursor index i corresponds to the i-th field.
	 */
	public static final String[] PROJECTION = {
		"RootID",
		"RegTime",
		"MainType",
		"SubType",
		"DetailType",
		"Status",
		"MDN1st",
		"MDN2nd",
		"Display",
		"Chosung",
		"Title",
		"CallBackURL",
		"TID",
		"CommonID",
		"AID",
		"AppSpecificData",
		"RawSmsPdu",
		"ReservedData1",
		"ReservedData2"
	};
	
	public int RootID;
	public String RegTime;
	public int MainType;
	public int SubType;
	public int DetailType;
	public int Status;
	public String MDN1st;
	public String MDN2nd;
	public String Display;
	public String Chosung;
	public String Title;
	public String CallBackURL;
	public int TID;
	public String CommonID;
	public String AID;
	public String AppSpecificData;
	public byte[] RawSmsPdu;
	public String ReservedData1;
	public String ReservedData2;
	
	public ContentValues getContentValues(boolean bIDX) {
  		ContentValues cv = new ContentValues();
		// With bIDX false RootID is left out, so an insert or update built from these values does
		// not set that column.
		if(bIDX) {
			cv.put("RootID", RootID);
		}
		MsgUtils.putString(cv, "RegTime", RegTime);
		cv.put("MainType", MainType);
		cv.put("SubType", SubType);
		cv.put("DetailType", DetailType);
		cv.put("Status", Status);
		MsgUtils.putString(cv, "MDN1st", MDN1st);
		MsgUtils.putString(cv, "MDN2nd", MDN2nd);
		MsgUtils.putString(cv, "Display", Display);
		MsgUtils.putString(cv, "Chosung", Chosung);
		MsgUtils.putString(cv, "Title", Title);
		MsgUtils.putString(cv, "CallBackURL", CallBackURL);
		cv.put("TID", TID);
		MsgUtils.putString(cv, "CommonID", CommonID);
		MsgUtils.putString(cv, "AID", AID); 
		MsgUtils.putString(cv, "AppSpecificData", AppSpecificData);
		// A null PDU is omitted rather than written, so the column keeps its default or current
		// value.
		if(RawSmsPdu != null)
			cv.put("RawSmsPdu", RawSmsPdu);
		MsgUtils.putString(cv, "ReservedData1", ReservedData1);	
		MsgUtils.putString(cv, "ReservedData2", ReservedData2);
		return cv;
	}
}
