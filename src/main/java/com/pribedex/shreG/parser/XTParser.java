/*
 * Reads a file as text, escapes stray ampersands so it parses as XML, and runs a SAX pass that
 * keeps only character data. parsingXML drives the whole path: StringUtils.readFile, then
 * makeHtml, then SaxHandler collects each text chunk followed by a newline, and the joined result
 * has entity pieces rejoined and its last character dropped. mText is replaced only after a parse
 * succeeds, so after a failure getText still returns the previous result.
 */
package com.pribedex.shreG.parser;

import android.text.TextUtils;

import com.pribedex.shreG.util.Log;
import com.pribedex.shreG.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XTParser {
	private final String TAG = XTParser.class.getSimpleName();
	private String mText = new String();
	
	public String getText(){
		return mText;
	}
	
	/**
	 * XML has no nbsp entity, so it becomes a plain space before any escaping; null or empty input
	 * comes back unchanged. Example: "a&b &amp; c" becomes "a&amp;b &amp; c".
	 */
	public String makeHtml(String html) {
		Log.e(TAG + " : makeHtml = " + html);
        if (!TextUtils.isEmpty(html)) {
            html = html.replaceAll("&nbsp;", " ");
            // Bare ampersands are escaped; the XML entities and character references stay.
            html = html.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
        }
        return html;
	}
	
	/**
	 * Returns true only when reading and parsing both succeed. Any exception prints its trace and
	 * returns false, including a null from readFile, which fails at getBytes.
	 */
	public boolean parsingXML(String path) {
        InputStream inputStream = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			SaxHandler saxHandler = new SaxHandler();
			xr.setContentHandler(saxHandler);
			// external entities resolve to nothing, so no outside files or URLs are read
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			String fileString = StringUtils.readFile(path);
			fileString = makeHtml(fileString);

			// readFile has already decoded the file, so the parser is given the text re-encoded as
			// UTF-8.
			inputStream = new ByteArrayInputStream(fileString.getBytes("utf-8"));
            xr.parse(new InputSource(inputStream));
            mText = saxHandler.getText();

            if(!TextUtils.isEmpty(mText)){
            	// Rejoins the separate chunks "&" and "amp;" into a single "&".
            	mText = mText.replaceAll("\n&\namp;", "&");
            	// The parser hands an entity's character over on its own, so it is joined back.
            	mText = mText.replaceAll("\n([&<>\"'])\n", "$1");
            	// Drops the last character, normally the newline appended after the final chunk.
            	mText = mText.substring(0, mText.length()-1);
            }
            Log.e(TAG + " : parsingXML / mText = "+ mText);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}

		return true;
	}

	/**
	 * The document and element callbacks do nothing, so all markup is discarded and only character
	 * data is kept.
	 */
	class SaxHandler extends DefaultHandler
	{
		StringBuilder mSaxText = new StringBuilder();
		
		@Override
		public void startDocument() {
			
		}
		
		@Override
		public void endDocument() {
		
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
	
		}
		@Override
		public void endElement(String uri, String localName, String qName) {
			
		}
		@Override
		public void characters(char[] ch, int start, int length) {
			String p = new String(ch, start, length);
            // SAX may split one text run over several calls, so output lines follow chunk
            // boundaries, not source lines; a whitespace-only chunk still passes, because isEmpty
            // rejects only length zero.
            if (!TextUtils.isEmpty(p)) {
            	mSaxText.append(p);
            	mSaxText.append("\n");
            }
        }
		
		public String getText()
		{
			return mSaxText.toString();
		}
	}
}
