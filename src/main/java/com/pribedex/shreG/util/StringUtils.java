/*
 * Text helpers for phone formatting, byte counts, file reading and keyword highlighting with
 * Korean initial-consonant search. setMatchedTextColor asks isMatchTextWindow at each position
 * whether the keyword starts there, then colors the first match with applyColor. isMatchTextWindow
 * compares characters through hasKeyword, and hasKeyword picks its rule from the key character. A
 * jamo key is compared with the syllable's initial via getChosung, a syllable key is compared part
 * by part via decompose, and any other key matches regardless of case.
 */
package com.pribedex.shreG.util;

import android.graphics.Color;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StringUtils {
	private static final String TAG = StringUtils.class.getSimpleName();
	/**
	 * isMatchTextWindow may skip these characters inside a match, and removeHyphen strips them.
	 */
	public static final String PHONE_NUMBER_SEPARATORS = " ()-.+,";
    private static final int FORMATTING_TYPE_INVALID = -1;
    /**
     * The locale format type is looked up once and cached. mEditable is one shared buffer that is
     * cleared and refilled on every call, so calls must not overlap.
     */
    private static int mFormattingType = FORMATTING_TYPE_INVALID;
    private static final SpannableStringBuilder mEditable = new SpannableStringBuilder();

    /**
     * Counts the bytes str takes in MS949, where an ASCII character takes one byte; str must not
     * be null.
     */
    public static int getByteSize(String str)
    {
		byte[] byteStr = null;
    	try {
			byteStr = str.getBytes("MS949");
		} catch (UnsupportedEncodingException e) {
			
		}
    	return byteStr.length;
    }

    /**
     * Colors only the first match and then stops. Example: in "010-1234" with keyword "0101", the
     * match at 0 skips one hyphen, so retval is 1, endIndex is 5, and "010-1" is colored.
     */
    public static final void setMatchedTextColor(TextView viewText, String keyword) {
		String textString = viewText.getText().toString();
		int keywordLength = keyword.length();
		int textLength = textString.length();
		
		if ((keywordLength == 0) || (textLength == 0))
			return;
		
		for (int i = 0; i < textString.length(); i++) {
			int retval = isMatchTextWindow(textString, keyword, i);
			if (retval != -1) {
				int endIndex = i + keywordLength + retval;
				// A match can be reported when the text ends before the whole keyword is seen.
				// Example: text "01" with keyword "012" gives endIndex 3, which exceeds the length
				// 2, so nothing is colored.
				if (endIndex > textString.length()) {
					return;
				}
				if ((endIndex > 0) && (i != endIndex)) {
					applyColor(viewText, i, endIndex);
					return;
				} else {
					i = endIndex;
				}
			}
		}
	}
    
    /**
     * Null or empty input is returned unchanged. Otherwise the text is formatted in the shared
     * buffer using the cached locale format type.
     */
    public static final String getHyphenNumberString(String str) {
        String phoneString = str;
        if (phoneString != null && phoneString.length() > 0) {
            if (mFormattingType == FORMATTING_TYPE_INVALID) {
                mFormattingType =
                        PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault());
            }
            mEditable.clear();
            mEditable.append(str);

            PhoneNumberUtils.formatNumber(mEditable, mFormattingType);
            phoneString = mEditable.toString();
        }
        return phoneString;
    }
    
    /**
     * Rebuilds the view's text with a colored span from lastStartIndex up to, but not including,
     * endIndex.
     */
    public static final void applyColor(TextView text, int lastStartIndex, int endIndex) {
		SpannableStringBuilder sp = new SpannableStringBuilder(text.getText());
		sp.setSpan(new ForegroundColorSpan(Color.rgb(251, 109, 40)), lastStartIndex, endIndex,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(sp);
	}
    
    /**
     * Returns -1 on a mismatch; otherwise it returns the number of separators skipped. A separator
     * before the first matched character counts as a mismatch, because hasData is still false.
     * Skipped separators do not advance j, so they use up no keyword characters.
     */
    public static int isMatchTextWindow(String str, String keyword, int pos) {
		int distance = 0;
		boolean hasData = false;
		int keywordLength = keyword.length();
		int textLength = str.length();
		int j = 0;

		for (int i = pos; (i < textLength) && (j < keywordLength); i++) {
			char txtChar = str.charAt(i);
			char keyChar = keyword.charAt(j);

			if (hasKeyword(txtChar, keyChar)) {
				hasData = true;
				j++;
			} else if ((hasData) && (PHONE_NUMBER_SEPARATORS.indexOf(txtChar) != -1)) {
				distance++;
				continue;
			} else {
				return -1;
			}
		}

		return distance;
	}
    
    /**
     * Key range 0x3131 to 0x318e is Hangul compatibility jamo, and 0xac00 to 0xd7a3 is precomposed
     * syllables. Example: key 0x3131 matches any text syllable from 0xac00 below 0xae4c.
     */
    public static boolean hasKeyword(char chText, char chKey) {
		if ((chKey >= 0x3131) && (chKey <= 0x318e)) {
			if (chKey == getChosung(chText)) {
				return true;
			}
		} else if ((chKey >= 0xac00) && (chKey <= 0xd7a3)) {
			return compare(chText, chKey);
		} else if (Character.toUpperCase(chKey) == Character.toUpperCase(chText)) {
			return true;
		}
		return false;
	}
    
    private static boolean compare(char chTxt, char keyTxt) {
		int[] txtArr = decompose(chTxt);
		int[] keyArr = decompose(keyTxt);
		return isMatch(txtArr, keyArr);
	}
    
    /**
     * The initial and medial must be equal. The final is compared only when the key has one, so
     * key 0xac00 {0,0,0} also matches text 0xac01 {0,0,1}.
     */
    private static boolean isMatch(int[] txtArr, int[] keyArr) {
		if (txtArr[0] != keyArr[0])
			return false;
		if (txtArr[1] != keyArr[1])
			return false;
		if ((keyArr[2] != 0) && (txtArr[2] != keyArr[2])) {
			return false;
		}
		return true;
	}
    
    /**
     * Uses Unicode's syllable arithmetic on the offset from 0xac00. Dividing by 588 (21 medials
     * times 28 finals) gives the initial, the remainder divided by 28 gives the medial, and offset
     * mod 28 gives the final. Example: 0xac01 gives {0,0,1}.
     */
    public static int[] decompose(char c) {
		return new int[] {(c - 0xac00) / 588, (c - 0xac00) % 588 / 28, (c - 0xac00) % 28};
	}
    
    /**
     * Each initial consonant spans 588 syllables, so the bounds step by 0x24c. Letters come back
     * in upper case and any other character becomes '#'.
     */
    public static char getChosung(char ch) {
		if ((ch >= 0xac00) && (ch < 0xae4c)) {
			ch = 0x3131;
		} else if ((ch >= 0xae4c) && (ch < 0xb098) ){
			ch = 0x3132;
		} else if ((ch >= 0xb098) && (ch < 0xb2e4)) {
			ch = 0x3134;
		} else if ((ch >= 0xb2e4) && (ch < 0xb530)) {
			ch = 0x3137;
		} else if ((ch >= 0xb530) && (ch < 0xb77c)) {
			ch = 0x3138;
		} else if ((ch >= 0xb77c) && (ch < 0xb9c8)) {
			ch = 0x3139;
		} else if ((ch >= 0xb9c8) && (ch < 0xbc14)) {
			ch = 0x3141;
		} else if ((ch >= 0xbc14) && (ch < 0xbe60)) {
			ch = 0x3142;
		} else if ((ch >= 0xbe60) && (ch < 0xc0ac)) {
			ch = 0x3143;
		} else if ((ch >= 0xc0ac) && (ch < 0xc2f8)) {
			ch = 0x3145;
		} else if ((ch >= 0xc2f8) && (ch < 0xc544)) {
			ch = 0x3146;
		} else if ((ch >= 0xc544) && (ch < 0xc790)) {
			ch = 0x3147;
		} else if ((ch >= 0xc790) && (ch < 0xc9dc)) {
			ch = 0x3148;
		} else if ((ch >= 0xc9dc) && (ch < 0xcc28)) {
			ch = 0x3149;
		} else if ((ch >= 0xcc28) && (ch < 0xce74)) {
			ch = 0x314a;
		} else if ((ch >= 0xce74) && (ch < 0xd0c0)) {
			ch = 0x314b;
		} else if ((ch >= 0xd0c0) && (ch < 0xd30c)) {
			ch = 0x314c;
		} else if ((ch >= 0xd30c) && (ch < 0xd558)) {
			ch = 0x314d;
		} else if ((ch >= 0xd558) && (ch <= 0xd7a3)) {
			ch = 0x314e;
		} else if ((ch >= 'A') && (ch <= 'Z')) {
			// OK
		} else if ((ch >= 'a') && (ch <= 'z')) {
			// 'a' - 'A' is 32, so subtracting it gives the uppercase letter.
			ch -= 'a' - 'A';
		} else
			ch = '#';
		return ch;
	}
    
    /**
     * Removes every separator, including '+', so "(02) 123-4567" becomes "021234567"; null stays
     * null.
     */
    public static String removeHyphen(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		int len = phoneNumber.length();
		StringBuilder ret = new StringBuilder(len);

		for (int i = 0; i < len; i++) {
			char c = phoneNumber.charAt(i);
			if (PHONE_NUMBER_SEPARATORS.indexOf(c) != -1)
				continue;
			ret.append(c);
		}
		return ret.toString();
	}
    
    /**
     * Decodes the file as EUC-KR and joins its lines with nothing between them, so line breaks are
     * lost. An empty file yields an empty string.
     */
    public static String readFile(String path){
    	FileInputStream fis = null;
        BufferedReader bufferReader = null;
        StringBuffer buf = new StringBuffer();
        String strLine = null;
         
        try{
        	fis = new FileInputStream(new File(path));
            bufferReader=new BufferedReader(new InputStreamReader(fis,"EUC-KR"));
            while( ( strLine = bufferReader.readLine() ) != null ) {
                buf.append(strLine);
            }
        }catch(IOException e){
        	e.printStackTrace();
        	// null, not the part read so far, tells the caller that the read failed.
        	return null;
        }finally{
        	try{
        		if(bufferReader != null){
        			bufferReader.close();
        		}
        		if(fis != null){
        			fis.close();
        		}
        	}catch(IOException e){
        		e.printStackTrace();
        	}
        }
        return buf.toString();
    }
}
