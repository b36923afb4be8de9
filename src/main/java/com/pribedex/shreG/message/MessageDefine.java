/*
 * Content URIs under one provider authority. MESSAGE_URI serves message rows and counts, MMS_URI
 * serves MMS roots and MMS_CONTENTS_URI serves their parts. The other constants are built the same
 * way, some kept as plain strings rather than Uri.
 */
package com.pribedex.shreG.message;

import android.net.Uri;

public class MessageDefine {
	public static final String AUTHORITY = "com.sec.mms.provider";

	public static final String MESSAGE_COUNT_URI =
			"content://" + AUTHORITY + "/message_count";
	public static final String MESSAGE_COUNT_ID_URI =
			"content://" + AUTHORITY + "/message_count/#";
	public static final Uri MESSAGE_URI = Uri.parse("content://"
			+ AUTHORITY + "/message");
	public static final Uri MESSAGE_ID_URI = Uri.parse("content://"
			+ AUTHORITY + "/message/#");
	public static final String MESSAGE_UNREAD_COUNT_URI =
			"content://" + AUTHORITY + "/unread_count";
	public static final Uri MMS_URI = Uri.parse("content://"
			+ AUTHORITY + "/mms/");
	public static final Uri MMS_CONTENTS_URI = Uri.parse("content://"
			+ AUTHORITY + "/mms_contents/");
}
