package com.zalnolia.tools.parserwidgets;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * parser the xml file for get on widgets 's properties.
 *
 */
public final class ParseWidgets extends DefaultHandler {
	final int stateStartDocument	= 0;
	final int stateEndDocument		= 1;
	final int stateStartElement		= 2;
	final int stateEndElement		= 3;
	final int stateCharacters		= 4;
	
	/**
	 * store the information of widgets
	 */
	static HashMap widgetRegistry_;
	/**
	 * the state of xml parser
	 */
	int state;
	/**
	 * the current widget which be parsered
	 */
	LPWidgets currentWidget;
	/**
	 * the current param key
	 */
	String currentKey;
	/**
	 * current charactors buffer
	 */
	StringBuffer chars;
	/**
	 * current attributes of the node
	 */
	Attributes currentAttrs;
	/**
	 * flag of characters
	 */
	boolean collecting_;
	/**
	 * number of characters() calls since the buffer was reset
	 */
	int charCount;

	public ParseWidgets() {
	}
	/**
	 * get current value of the attribute
	 * @param key attribute key
	 * @return the current value of the attribute
	 */
	private final String getAttrValue(String key) {
		String v = null;
		try{
			v = Utils.insteadOfSpecillCharacter( currentAttrs.getValue(key), false );
		}catch(Exception e){
			Utils.printException( e );
		}
		return v;
	}
	
	/**
	 * get the instance of widgets
	 * @param id widgets id
	 * @return instance of widgets
	 */
	public static Object initWidget( String id ) {
		// Throws NullPointerException if no document has been parsed yet, since the registry is
		// created only in startDocument.
		LPWidgets wc = (LPWidgets) widgetRegistry_.get( id );
		Component control = null;
		if (wc != null) {
			String name = wc.getClassName();
			try {
				// The class name comes from the "class" attribute of the widget's Object element
				// and must name a Component subclass with a no-arg constructor; any failure is
				// logged and null is returned.
				control = (Component) Class.forName( name ).newInstance();
				control.initWithParam();
				if (wc.attrs_.size() > 0) {
					// The component gets the registry's own map, not a copy, so every component
					// built for this id shares and can mutate the same attributes.
					control.attributes_ = wc.attrs_;
				}
				control.widgetType_ = wc.getType();
				
			} catch (Exception e) {
				Utils.printException( e );
			}
		}
		return control;
	}
	
	/**
	 * collect the text of the current node
	 */
	public void characters(char[] ch, int start, int length) {
		// Text of more than one char after an end tag starts a new buffer; a single char, such as
		// a lone newline, is appended to the previous text instead.
		if (state == stateEndElement && length > 1) {
			charCount = 0;
		}
		try{
			state = stateCharacters;
			// charCount is reset by startElement, so the first chunk of each element's text starts
			// a fresh buffer and later chunks from split characters() calls are appended.
			if (charCount == 0) {
				chars = null;
				chars = new StringBuffer();
				collecting_ = true;
			}
			chars.append( ch, start, length );
			charCount ++;
		}catch(Exception e){
			Utils.printException( e );
		}
	}

	/**
	 * while end document, set the state to stateEndDocument
	 */
	public void endDocument() throws SAXException {
		state = stateEndDocument;
		currentWidget = null;
	}

	/**
	 * while the element is ended cache the information of the node
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		state = stateEndElement;
		collecting_ = false;
		currentAttrs = null;
		if (localName.equalsIgnoreCase( "param" )) {
			// startElement gives each param a fresh buffer, so a param with no text stores an
			// empty value.
			String value = Utils.insteadOfSpecillCharacter(chars.toString().trim(), false);
			currentWidget.setAttr( currentKey, value );
			currentKey = "";
		}
		else if (localName.equalsIgnoreCase( "object")) {
			String type = currentWidget.getType();
			if (type == null) { type = ""; };
			// Registry key is "tag-type", with an empty type giving "tag-"; buildWidget in
			// AtomParser builds the same form from node name and type. A duplicate key replaces
			// the earlier widget.
			String key = currentWidget.getTag().concat("-").concat(type);
			widgetRegistry_.put( key, currentWidget );
		}
	}

	/**
	 * while start document, initialize the container for store properties
	 */
	public void startDocument() throws SAXException {
		state = stateStartDocument;
		// Each parse replaces the static registry, discarding widgets from any earlier document.
		widgetRegistry_ = new HashMap();
	}

	/**
	 * while the element is started, parse the properties of the node
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		state = stateStartElement;
		charCount = 0;
		currentAttrs = attributes;
		if (localName.equalsIgnoreCase( "Object")) {
			currentWidget = new LPWidgets();
			currentWidget.setClass( getAttrValue( "class") );
			currentWidget.setInit( getAttrValue( "init") );
			currentWidget.setTag( getAttrValue("tag") );
			currentWidget.setType( getAttrValue( "type") );
		}else if (localName.equalsIgnoreCase( "param" )) {
			currentKey = getAttrValue( "key" );
			chars = new StringBuffer();
		}
	}
}
