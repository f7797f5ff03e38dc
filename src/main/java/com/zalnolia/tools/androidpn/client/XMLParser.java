/*
 * Runs an XML string through a pull parser from the first event to END_DOCUMENT, stepping over
 * every event without keeping any data. Its only visible effect is that malformed or unreadable
 * input has its exception printed.
 */
package com.zalnolia.tools.androidpn.client;

import android.text.TextUtils;

import com.zalnolia.tools.utils.Utils;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * xml解析器
 *
 */
public class XMLParser {

	/**
	 * Created on the first non-empty call and reused afterwards; setInput resets it for each new
	 * string.
	 */
	private static XmlPullParser parser;
	
	/**
	 * 解析xml
	 * @param xml
	 */
	public static void parser(String xml){
		// Null or empty input returns before any parser is created.
		if (TextUtils.isEmpty(xml))
			return;
		
	    try {
	    	if (parser==null){
				XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
				parser = xmlPullParserFactory.newPullParser();
	    	}
			parser.setInput(new StringReader(xml)); // where xml is a String with XML
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
			    switch (event) {
			    case XmlPullParser.START_DOCUMENT:
			        //文档开始
			        break;
			    case XmlPullParser.START_TAG:
			        // <xx>: parser.getName()->"xx"
			        if (!TextUtils.isEmpty(parser.getName())){
			        }
			        break;
			    case XmlPullParser.END_TAG:
			        // </xx>: parser.getName()->"xx"
			        break;
			    case XmlPullParser.TEXT:
			        break;
			    }
			    event = parser.next();
			}
		} catch (XmlPullParserException e) {
			Utils.printException(e);
		} catch (IOException e) {
			Utils.printException(e);
		}  
	}
}
