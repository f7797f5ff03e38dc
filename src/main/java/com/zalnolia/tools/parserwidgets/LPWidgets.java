package com.zalnolia.tools.parserwidgets;

import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;

public class LPWidgets {

	/**
	 * storage the widget's attributions
	 */
	protected HashMap attrs_ = new HashMap();
	/**
	 * the class name of this widget
	 */
	private String 		className;
	/**
	 * the initialization of this widget
	 */
	private String 		init;
	/**
	 * the tag of this widget
	 */
	private String 		tag;
	/**
	 * the type of this widget
	 */
	private String 		type;
	
	protected LPWidgets() {
		
	}
	
	/**
	 * normalize color
	 * @param color
	 * @return color string without # character
	 * @throws Exception
	 */
	private static final String normalizeColor( String color ) throws Exception
	{
		// A leading "#" is dropped so the rest parses as hex digits.
		if (color.startsWith( "#")) {
			color = color.substring( 1 );
		}
		// Only the last six characters are kept, so an ARGB value like "FF336699" becomes "336699"
		// and alpha is discarded.
		if (color.length()>6) {
			int length = color.length();
			color = color.substring( length-6, length);
		}
		return color;
	}
	
	/**
	 * get the attribute from storage
	 * @param name attribute name
	 * @return attribute 's value
	 */
	protected final Object getAttr(String name) {
		return attrs_.get( name );
	}
	
	/**
	 * get the boolean value of the attribute name
	 * @param name attribute name
	 * @return the boolean value of the attribute name
	 */
	protected final boolean getBoolean(String name) {
		// Any missing attribute or non-"true" text, including "TRUE", yields false; the null
		// dereference on a missing key is swallowed by the catch.
		boolean r = false;
		try {
			if (getAttr(name).toString().equals( "true" )) {
				r = true;
			}
		} catch (Exception e) {
		}	
		return r;
	}
	
	/**
	 * get the class name of this widget
	 * @return class name
	 */
	protected final String getClassName() {
		return className;
	}
	
	/**
	 * get the size of the font 
	 * @return font size
	 */
	protected final int getFontSize( ) {
		// Defaults to 15 when the attribute is absent or not an integer.
		int fontSize = 15;
		try {
			fontSize = Integer.parseInt( getAttr( "FontSize" ).toString() );
		} catch (Exception e) {
		}
		return fontSize;
	}
	
	/**
	 * get the normalized front color value
	 * @return the normalized front color value
	 */
	protected final int getFrontColor()
	{
		// A missing or malformed attribute is logged and gives 0 (black).
		int color = 0;
		try {
			// Parsed as base 16, e.g. "#336699" gives 0x336699 = 3368601.
			color = Integer.parseInt( normalizeColor( getAttr( "FrontColor").toString() ), 16 );
		} catch (Exception e) {
			Utils.printException( e );
		}
		return color;
	}
	
	/**
	 * get the 'init' of the widget
	 * @return initialization
	 */
	protected final String getInit() {
		return init;
	}
	
	/**
	 * get the tag string
	 * @return tag string
	 */
	protected final String getTag() {
		return tag;
	}
	
	/**
	 * get type string 
	 * @return type string
	 */
	protected final String getType() {
		return type;
	}
	
	/**
	 * set value of the attribute
	 * @param name attribute name
	 * @param value attribute value
	 */
	protected final void setAttr(String name, String value) {
		attrs_.put( name, value );
	}
	
	/**
	 * set class name
	 * @param className class name
	 */
	protected final void setClass( String className) {
		this.className = className;
	}
	
	/**
	 * set initialization
	 * @param init the initialization
	 */
	protected final void setInit(String init) {
		this.init = init;
	}
	
	/**
	 * set tag string
	 * @param tag tag string
	 */
	protected final void setTag(String tag ) {
		this.tag = tag;
	}
	
	/**
	 * set type 'attribute' string
	 * @param type 'attribute' string
	 */
	protected final void setType(String type) {
		this.type = type;
	}
}
