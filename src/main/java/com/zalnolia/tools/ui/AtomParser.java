/*
 * Parses an XML page into a tree of ComponentCopy nodes and later turns that tree into Component
 * widgets. SAX callbacks push each open tag onto tagStack and each component element onto
 * copyStack, which links it to the node below it as a child; style, link and script elements feed
 * the global CssStyle.STYLEHASH and scriptList instead. endDocument posts a ParseFinishRunnable on
 * the UI thread, and buildWidget then walks the tree recursively, creating each widget through
 * ParseWidgets.initWidget and applying styles, line-break height and inherited font values. Much
 * state is static and shared between parses (STYLEHASH, ComponentCopy.CC, Component.VWIDGETARRAY,
 * styleStack, afterBreak), so startDocument must run before any element, and ENTIRE parses reset
 * what PARTLY parses reuse.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.zalnolia.luafuction.LuaWindow;
import com.zalnolia.tools.parserwidgets.ParseWidgets;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import unnamed.ParseFinishRunnable;

public class AtomParser extends DefaultHandler {
	/**
	 * In ENTIRE mode startDocument clears global widget state and only elements inside body become
	 * components; in PARTLY mode every element except style, head and content does, and a page
	 * without its own style element reuses the first table in styleStack.
	 */
	public static final int ENTIRE = 0;
	public static final int PARTLY = 1;
	private int mode;
	
	final int stateStartDocument	= 0;
	final int stateEndDocument		= 1;
	final int stateStartElement		= 2;
	final int stateEndElement		= 3;
	final int stateCharacters		= 4;
	
	/**
	 * Holds the last SAX callback seen; characters uses it to decide whether a chunk starts a new
	 * text buffer.
	 */
	int state;
	
	/**
	 * deep traverse the whole BODY elements tree with DOM
	 */
	public Stack copyStack;
	/**
	 * Holds the local name of every open element, pushed in startElement and popped in endElement,
	 * so it shows whether parsing is inside body and how deep.
	 */
	public Stack tagStack;
	
	/**
	 * Inline script text and loaded lua sources, in document order.
	 */
	private Stack scriptList;
	
	/**
	 * Runs parallel to copyStack for component elements, holding each element's css display value
	 * or null; both are pushed and popped together.
	 */
	private Stack displayStack;
	
	/**
	 * Text of the current element; endElement sets it to null after reading it.
	 */
	public StringBuffer textBuffer = new StringBuffer(10);

	public Activity activity;
	
	/**
	 * Number of characters() calls since the last start tag or reset; zero means the next chunk
	 * opens a fresh buffer.
	 */
	int charCount;

	private LPSelect select;
	private LPPieChart pieChart;
	
	/**
	 * Contents of every css file named by link elements, appended after the style element's text
	 * when that is parsed.
	 */
	private String cssText = "";
	private boolean styleSeen;
	/**
	 * Extra height gathered from a run of LPWrap widgets, handed to the next real widget and then
	 * cleared.
	 */
	private int brHeight;
	/**
	 * Set by an LPWrap and consumed by the next built widget.
	 */
	static boolean afterBreak;
	/**
	 * Limits addLineBreak to one inserted br and llv pair per parser.
	 */
	boolean brInserted;
	/**
	 * Length of the current run of LPWrap widgets; with three in a row inside an LPLayout whose VG
	 * is 4, brHeight grows by 2 * (getBrHeight() + 4).
	 */
	private int wrapCount;
	
	/**
	 * A single-entry map from image url to its component; each one is added to pendingImages.
	 */
	private HashMap pendingImage;
	private List pendingImages;
	
	/**
	 * Style tables saved by ENTIRE parses; PARTLY parses read entry 0.
	 */
	private static Stack styleStack;
	
	public AtomParser(Activity activity, int mode){
		this.activity = activity;
		this.mode = mode;	
	}
	/**
	 * Starts from the style for the node's class, then merges it with the style keyed by the tag
	 * name; with no style table an empty style is returned. The node gets its own copy, as what is
	 * later set on it (inherited font values) must not reach the style table.
	 */
	private CssStyle resolveStyle(ComponentCopy copyComponent){
		CssStyle reStyle = new CssStyle();
		if (CssStyle.STYLEHASH == null || copyComponent == null)
			return reStyle;
		// A node without a class looks up the null key, which a HashMap accepts and which normally
		// finds nothing.
		reStyle = (CssStyle) CssStyle.STYLEHASH
				.get(copyComponent.nodeAttrsMap_.get("class"));
		if (copyComponent.nodeAttrsMap_.get("class") != null && 
				reStyle == null && Utils.isAlertPrompt()) {
			StringBuffer tmp = new StringBuffer();
			tmp.append("引用了一个不存在的")
				.append(copyComponent.nodeName_).append("样式:")
				.append( copyComponent.nodeAttrsMap_.get("class"));
			new LPAlert().infoAlert(activity, "CSS样式错误", tmp);
		}
		// The tag-name style, if any, is layered onto the class style by writing both as rules for
		// the class selector, e.g. ".btn{class props}  .btn{tag props}", and parsing them
		// together.
		if (CssStyle.STYLEHASH.containsKey(copyComponent.nodeName_)) {
			CssStyle temp = (CssStyle) CssStyle.STYLEHASH
					.get(copyComponent.nodeName_);
			if (temp != null) {
				if (reStyle != null) {
					String cs = "."
							+ (String) copyComponent.nodeAttrsMap_.get("class")
							+ "{" + reStyle.cssText + "} ";
					cs += " ."
							+ (String) copyComponent.nodeAttrsMap_.get("class")
							+ "{" + temp.cssText + "}";
					CssStyle merged = (CssStyle) (CssStyle.parseStyle(cs, activity)
							.get(copyComponent.nodeAttrsMap_.get("class")));
					// If that parse yields nothing, the class style alone is kept.
					if (merged != null) {
						reStyle = merged;
					}
				} else{
					reStyle = temp;
				}
			}
		}
		// Null only when a style table exists but neither the class nor the tag name is in it.
		return reStyle == null ? null : reStyle.copy();
	}
	/**
	 * get the current value of the attribute
	 * @param key attribute key
	 * @return the current value of the attribute
	 */
	private final String getAttrValue(Attributes currentAttrs, String key) {
		// Any failure while reading or converting the value is logged and gives null.
		String v = null;
		try {
			v = Utils.insteadOfSpecillCharacter(currentAttrs.getValue(key),
					false);
		} catch (Exception e) {
			Utils.printException(e);
		}
		return v;
	}
	
	/**
	 * get all the images need to load while the XML file is parsered 
	 */
	public static List getPendingImages(AtomParser parser) {
        // The list is created in startDocument and filled only in development mode.
        return parser.pendingImages;
    }
	
	/**
	 *  get the script list from the AtomParser instance
	 * @param parser AtomParser instance
	 * @return the script list
	 */
    public static Stack getScriptList(AtomParser parser) {
        return parser.scriptList;
    }
    
    /**
     *  get widget on the ComponentCopy instance
     * @param p the AtomParser instance
     * @param lastCC widget model
     * @param parentUIView view of the parent
     */
	public static void buildWidgetFor(AtomParser p, ComponentCopy lastCC, Component parentUIView){
		p.buildWidget(lastCC, parentUIView);
	}
	
	/**
	 * build a phisical view
	 * @param lastCC widget model
	 * @param lastUIView view of the parent
	 */
	private void buildWidget(ComponentCopy lastCC, Component lastUIView) {
		// Errors are caught per call, so a failing child subtree is logged and its siblings are
		// still built.
		try{
			if (lastCC != null) {
				String name = lastCC.nodeName_;
				String type = (String)lastCC.getAttr( "type");
				if (type == null) { type = ""; };
				// Same key format as the widget registry, e.g. <input type="text"> gives
				// "input-text" and <div> gives "div-".
				String key = lastCC.nodeName_.concat("-").concat(type);
				Object o = ParseWidgets.initWidget( key );
				if (o instanceof LPWrap) {
					afterBreak = true;
					wrapCount++;
					// The first LPWrap in a run adds no height; each further one adds a break
					// height plus the parent layout's VG.
					if (wrapCount > 1) {
						int vg = 0;
						if (lastUIView instanceof LPLayout) {
							vg = ((LPLayout)lastUIView).getVG();
						}
						brHeight += Utils.getBrHeight() + vg;
					}
					return;
				}
				// Any other key, even one with no registered widget, ends the LPWrap run.
				wrapCount = 0;
				if (o != null) {
					Component model = (Component)o;
					// A PARTLY page that had no style element of its own borrows the first table
					// an ENTIRE parse saved.
					if (!styleSeen && mode == PARTLY && styleStack != null && 
							!styleStack.isEmpty()) {
						CssStyle.STYLEHASH = (HashMap)styleStack.get(0);
					}
					//本身样式与标签样式进行整合
					CssStyle reStyle = resolveStyle(lastCC);
					model.setCssStyle(reStyle);

					model.setProperty( (HashMap)lastCC.getAttrs() );
					
					//只有属性设置完才能执行布局的测量
					if (afterBreak) {
						model.isAfterBr_ = afterBreak;
						afterBreak = false;
					}
					// The gathered height goes to this widget only, then starts again from zero.
					model.setBrHeight(brHeight);
					brHeight = 0;
					model.property_.put( "text", lastCC.nodeValue_ );
					model.initRealView( activity, lastCC.nodeValue_);
					
					Component temp = model;
					// Each widget gets its own list, which the recursive calls below fill.
					model.childrenList_ = new ArrayList(2);
					temp.setPropertyByName("tagname", lastCC.nodeName_);
					temp.setTag(lastCC.nodeName_);
						
					//1.将生成的布局加入到整个数组当中
					Component.VWIDGETARRAY.add(temp);
					//2.区分是单节点还是多节点返回 2.1如果是多节点返回 父和子之间维护关系
					if (lastUIView != null) {
						lastUIView.childrenList_.add( temp );
						temp.setParent(lastUIView);
						// Parents are built before their children, so a child reads its parent's
						// style after the parent has already inherited from its own parent, and
						// font values flow down any depth.
						inheritFontStyle(temp, lastUIView);
					} else {
						// A node with no parent is a root and is stored in the static slot for the
						// current mode.
						if (mode == ENTIRE) {
						//2.2如果是单节点返回 相互之间不维护关系
							ComponentCopy.COMPONENT = temp;
						}else{
							ComponentCopy.COMPONENTPARTLY = temp;
						}
					}
					
					if (Utils.isDevelopmentMode()) {
						if (temp.cssStyle_ != null) {
							String imgUrl = temp.cssStyle_
									.getProperty("background-image");
							// Background images not marked "local" are queued under their url.
							if (!TextUtils.isEmpty(imgUrl)
									&& !imgUrl.startsWith("local")) {
								pendingImage = new HashMap();
								pendingImage.put(imgUrl, temp);
								pendingImages.add(pendingImage);
							}
						}
						if (temp instanceof LPImageItem) {
							String imgUrl = (String)temp.property_
									.get( "src" );
							if (!TextUtils.isEmpty(imgUrl)
									&& (imgUrl.startsWith("local")
									|| imgUrl.startsWith("/"))) {
								// The prefix is stripped from the queued name: "local:img/a.png"
								// and "/img/a.png" both become "img/a.png".
								if (imgUrl.startsWith("local")) {
									imgUrl = imgUrl.substring(
											imgUrl.indexOf("local:") + 6).trim();
								} else {
									imgUrl = imgUrl.substring(1);
								}
								pendingImage = new HashMap();
								pendingImage.put(imgUrl, temp);
								pendingImages.add(pendingImage);
							}

						}
					}

					// 获取子节点集合
					int length = lastCC.getChildren().size();
					if (length > 0) {
						for (int index = 0; index < length; index++) {
							ComponentCopy childObj = (ComponentCopy) lastCC
									.getChild(index);

							buildWidget(childObj, temp);
						}

					}
				}
			}
		}catch(Exception e){
			Utils.printException( e );
		}
	}
	
	/**
	 * Copies font-size, font-family, color, font-weight and text-align from the parent's style
	 * into the child's, but only where the child's value is empty, so the child's own css always
	 * wins.
	 */
	private void inheritFontStyle(Component temp, Component lastUIView)
	{
		if (temp == null || temp.cssStyle_ == null || lastUIView == null || lastUIView.cssStyle_ == null)
			return;
		String fontSize = lastUIView.cssStyle_.getProperty("font-size");
		if (!TextUtils.isEmpty( fontSize ) && TextUtils.isEmpty( temp.cssStyle_.getProperty( "font-size" ) ))
		{
			temp.cssStyle_.setProperty( "font-size", fontSize );
		}
		String fontFamily = lastUIView.cssStyle_.fontFamily;
		if (!TextUtils.isEmpty( fontFamily ) && TextUtils.isEmpty( temp.cssStyle_.fontFamily ))
		{
			temp.cssStyle_.fontFamily = fontFamily;
			temp.cssStyle_.setProperty( "font-family", fontFamily );
		}
		
		String color = lastUIView.cssStyle_.getProperty("color");
		if (!TextUtils.isEmpty( color ) && TextUtils.isEmpty( temp.cssStyle_.getProperty( "color" ) ))
		{
			temp.cssStyle_.setProperty( "color", color );
		}
		
		String fontWeight = lastUIView.cssStyle_.getProperty("font-weight");
		if (!TextUtils.isEmpty( fontWeight ) && TextUtils.isEmpty( temp.cssStyle_.getProperty( "font-weight" ) ))
		{
			temp.cssStyle_.setProperty( "font-weight", fontWeight );
		}
		
		String txtAlign = lastUIView.cssStyle_.getProperty("text-align");
		if (!TextUtils.isEmpty( txtAlign ) && TextUtils.isEmpty( temp.cssStyle_.getProperty( "text-align" ) ))
		{
			temp.cssStyle_.setProperty( "text-align", txtAlign );
		}
	}
	/**
	 * For the first element whose class style has a position, adds a "br" node and an "llv" node
	 * under the current top of copyStack and pushes the llv, so later elements nest inside it
	 * until a positioned element pops it in startElement.
	 */
	private void addLineBreak(CssStyle css) {
		if (css != null && css.position_ != null && !brInserted) {
			brInserted = true;
			ComponentCopy br = new ComponentCopy();
			br.setName("br");
			if (!copyStack.isEmpty()) {
				((ComponentCopy)copyStack.peek()).addChilds(br);
			}
			ComponentCopy cc = new ComponentCopy();
			cc.setName("llv");
			if (!copyStack.isEmpty()) {
				((ComponentCopy)copyStack.peek()).addChilds(cc);//加上占一行的容器布局
				copyStack.add(cc);
			}
		}
	}
	/**
	 * Lets other code give the parser a script list before or after parsing; startDocument
	 * replaces it with a new one.
	 */
	public static void setScriptList(AtomParser p,Stack s){
		p.scriptList = s;
	}
	
	public static void setPieChart(AtomParser p, LPPieChart pc){
		p.pieChart = pc;
	}
	
	public static void setSelect(AtomParser p, LPSelect s){
		p.select = s;
	}
	
	public static void setDisplayStack(AtomParser p ,Stack s){
		p.displayStack = s;
	}
	
    public static int getMode(AtomParser p){
        return p.mode;
    }
	
	public void characters(char[] ch, int start, int length) {
		// A new text node starts a new buffer; a one-character chunk after an end tag keeps the
		// old count.
		if (state == stateEndElement && length > 1) {
			charCount = 0;
		}
		try{
			state = stateCharacters;
			if (charCount == 0) {
				textBuffer = null;
				textBuffer = new StringBuffer(10);
			}
			// endElement sets the buffer to null, and a one-character chunk after an end tag does
			// not recreate it, so that chunk is dropped.
			if (textBuffer != null) {
				textBuffer.append( ch, start, length );
			}
			charCount ++;
		}catch(Exception e){
			Utils.printException( e );
		}
	}

	/**
	 * 文档结尾，已经是一个完整的组件树。下一步进行组织
	 */
	public void endDocument() throws SAXException {
		state = stateEndDocument;
		// The finished tree is handed over on the UI thread, where widget building runs.
		activity.runOnUiThread(new ParseFinishRunnable(this));
	}

	/**
	 * 节点解析完，去掉组件数据模型的文本，弹出节点属性map，拼凑出组件树
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		state = stateEndElement;
		String str = "";
		// Text is read before the branches below, as each of them sets the buffer to null.
		if (textBuffer != null) {
			str = Utils.insteadOfSpecillCharacter(textBuffer.toString()
				.trim(), false);
		}
		if (localName.equalsIgnoreCase("style")) {
			styleSeen = true;
			// Linked css follows the inline style text, so it is parsed after it.
			CssStyle.STYLEHASH = CssStyle.parseStyle(str +cssText, activity);
			if (mode == ENTIRE) {
				styleStack.add(CssStyle.STYLEHASH);
			}
			tagStack.pop();
			textBuffer = null;
		} else if (localName.equalsIgnoreCase("script")) {
			if (str != null && !str.equals("")) {
				scriptList.add(str);
			}
			tagStack.pop();
			textBuffer = null;
		} else if (localName.equalsIgnoreCase("link") && (copyStack.isEmpty()
				|| !"link".equalsIgnoreCase(((ComponentCopy) copyStack.peek()).nodeName_))) {
			// A css link pushed no component in startElement, so only tagStack is popped here.
			tagStack.pop();
			textBuffer = null;
		} else {
			// <body>中的元素
			if ((tagStack.indexOf("body") != -1) && mode == ENTIRE) {
				if (!copyStack.isEmpty() && 
						ComponentCopy.CC == null) {
					// copyStack entry 0 is the root node, so the first close inside body records
					// the root of the tree.
					ComponentCopy.CC = (ComponentCopy) copyStack.get(0);
				}
				ComponentCopy copyComponent = (ComponentCopy) copyStack.peek();
				copyComponent.setValue(str);
				displayStack.pop();
				copyStack.pop();
				// tagStack still holds the closing tag here, so size 3 means an element two levels
				// below the document root, such as a direct child of body.
				if (tagStack.size() == 3 && CssStyle.STYLEHASH != null) {
					CssStyle css = (CssStyle) CssStyle.STYLEHASH
							.get(copyComponent.nodeAttrsMap_.get("class"));
					addLineBreak(css);
				}
				
			} else if (mode == PARTLY) {
				// startElement pushes no component for these, so only the tag is popped.
				if (localName.equalsIgnoreCase("head")
						|| localName.equalsIgnoreCase("content")) {
					tagStack.pop();
					return;
				}
				ComponentCopy copyComponent = null;
				if (!copyStack.isEmpty()) {
					copyComponent = (ComponentCopy) copyStack.peek();
					copyComponent.setValue(str);
					if (ComponentCopy.CC == null) {
						ComponentCopy.CC = (ComponentCopy) copyStack.get(0);
					}
				}
				displayStack.pop();
				copyStack.pop();
				if (CssStyle.STYLEHASH != null && copyComponent != null) {
					CssStyle css = (CssStyle) CssStyle.STYLEHASH
							.get(copyComponent.nodeAttrsMap_.get("class"));
					addLineBreak(css);
				}
			}
			tagStack.pop();
			textBuffer = null;
		}
	}
	
	public void handleXMLParseError(Activity context, SAXParseException e, String xml) {
		// Errors are shown only while alert prompts are enabled.
		if(!Utils.isAlertPrompt()){
			return;
		}
		StringBuffer s = new StringBuffer(e.getMessage());
		// Three known parser messages are rewritten to name the line and column; any other message
		// is shown unchanged.
		if (s.indexOf("mismatched tag")>=0 || s.indexOf("no element found")>=0) {
			s = new StringBuffer();
			s.append("第").append(e.getLineNumber()).append("行")
				.append("第").append(e.getColumnNumber()).append("列，")
				.append("节点不匹配。可能");
			if (tagStack != null && !tagStack.isEmpty()) {
				s.append("缺少<").append(tagStack.lastElement())
				 .append(">的结束节点，或者");
			}
			s.append("当前位置节点没有对应的开始节点。");
		} else if (s.indexOf("not well-formed")>=0) {
			s = new StringBuffer();
			s.append("第").append(e.getLineNumber()).append("行")
				.append("第").append(e.getColumnNumber()).append("列，")
				.append("报文格式错误。");
		} else if (s.indexOf("syntax error")>=0) {
			s = new StringBuffer();
			s.append("第").append(e.getLineNumber()).append("行")
				.append("第").append(e.getColumnNumber()).append("列，")
				.append("报文语法错误。");
		}
		
		if (xml != null) {
			String[] lines = xml.split("\n", -1);
			// 显示前1/2 行 后1/2 行出错的代码
			int count = e.getLineNumber() - 1;
			if (count > 0)
				s.append("\n").append(count).append(":")
				 .append(lines[count-1]);
			s.append("\n").append(count+1).append(":")
			 .append(lines[count]);
			if (count < (lines.length - 1))
				s.append("\n").append(count + 2).append(":")
				 .append(lines[count+1]);
		}

		new LPAlert().infoAlert( context, "XML报文错误", s );
	}
	/**
	 * 文档开头，初始化数据堆栈
	 */
	public void startDocument() throws SAXException {
		state = stateStartDocument;
		// Per-parse stacks are always new; the global widget state is only reset in ENTIRE mode.
		copyStack = new Stack();
		tagStack = new Stack();
		displayStack = new Stack();
		scriptList = new Stack();
		pendingImages = new ArrayList();
		if (mode == ENTIRE) {
			Utils.clearWidget();
			Component.VWIDGETARRAY = new ArrayList(2);
			styleStack = new Stack();
			//清空单选组件静态数据缓存
			Component.radioList_ = null;
			//清空任务中的组件数据引用
			if(LuaWindow.keyHash_!=null){
				LuaWindow.keyHash_.clear();
				LuaWindow.keyHash_ = null;
			}
		}
		ComponentCopy.CC = null;
	}

	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		state = stateStartElement;
		charCount = 0;
		// Every element is pushed, including links and scripts, to match the pop in endElement.
		tagStack.add(localName);
		if(localName.equalsIgnoreCase("link")){
			String cssRefs = getAttrValue(attributes, "ref");
			String type = getAttrValue(attributes, "type");
			if (!TextUtils.isEmpty(cssRefs) 
					&& !TextUtils.isEmpty(type) 
					&& type.equalsIgnoreCase( "text/css" )) {
				// Names are separated by commas and empty entries are skipped, so "a.css,,b.css"
				// reads two files.
				String[] cssArr = cssRefs.split(",");
				for (int i = 0; i < cssArr.length; i++) {
					if(cssArr[i].equals("")){
						continue;
					}
					String temp = Utils.readResFileForStr(cssArr[i]);
					if (!TextUtils.isEmpty(temp)) {
						cssText = cssText + temp;
					}
				}
				// A css link ends here without becoming a component.
				return;
			}
		}else if(localName.equalsIgnoreCase("script")){
			String luaUrl = getAttrValue(attributes, "src");
			if (luaUrl != null) {
				// A configured LuaMaxVersion replaces the standard script name.
				if (luaUrl.equalsIgnoreCase("RYTL.lua")) {
					String maxVersion = Utils.getConfigStringFormAsset(activity, "LuaMaxVersion");
					if (!TextUtils.isEmpty(maxVersion)) {
						luaUrl = maxVersion;
					}
				}
				String lua = null;
				// A leading "/" loads from the server, any other name from local resources.
				if (luaUrl.startsWith("/")) {
					lua = Utils.readServerFileForStr(luaUrl);
				} else {
					lua = Utils.readResFileForStr(luaUrl);
				}
				if (!TextUtils.isEmpty(lua)) {
					//lua源码显示到编辑控制台中
					if (!luaUrl.equals(Utils.getConfigStringFormAsset(activity,
							"LuaMaxVersion"))) {
						Utils.printOutToConsole("引用的.lua文件: \n" + lua);
					}
					scriptList.add(lua);
				} else {
					String msg = "缺少资源文件" + luaUrl;
					handleXMLParseError(activity, new SAXParseException(msg,
							"", "", 0, 0), null);
				}
			}
		}
		//body中的节点
		else if (((tagStack.indexOf("body") != -1) && (mode == ENTIRE))
				|| (mode == PARTLY)) {
			// These elements produce no component; their end tags are handled separately in
			// endElement.
			if (localName.equalsIgnoreCase("style")
					|| localName.equalsIgnoreCase("head")
					|| localName.equalsIgnoreCase("content")) {
				return;
			}
			ComponentCopy copyComponent = new ComponentCopy();
			copyComponent.setName(localName);
			int size = attributes.getLength();
			for (int index = 0; index < size; index++) {
				copyComponent.addAttrs(attributes.getLocalName(index),
						Utils.insteadOfSpecillCharacter(
								attributes.getValue(index).trim(), false));
			}
			if (!copyStack.isEmpty()) {
				String className = null;
				if (copyComponent.nodeAttrsMap_ != null
						&& !copyComponent.nodeAttrsMap_.isEmpty()) {
					className = (String) copyComponent.nodeAttrsMap_
							.get("class");
				}
				// A positioned class after a line break leaves the open llv container instead of
				// nesting inside it.
				if (className != null && 
						CssStyle.STYLEHASH != null) {	
					CssStyle css = (CssStyle)CssStyle.STYLEHASH
							.get(className.trim());
					// After a break was inserted, a positioned element pops the "llv" container, while
					// it is still open on top, so it is not added inside it.
					if (brInserted && css != null && css.position_ != null
							&& "llv".equals(((ComponentCopy) copyStack.peek()).nodeName_)) {
						copyStack.pop();
					}
				}
			}
			String display = null;
			String className = (String) attributes.getValue("class");
			if (className != null && 
					CssStyle.STYLEHASH != null) {
				CssStyle css = (CssStyle)CssStyle.STYLEHASH
						.get(className.trim());
				if (css != null) {
					display = css.getProperty("display");
				}
			}
			displayStack.add(display);
			// body and the first element have no parent node; they are still pushed, becoming the
			// bottom of copyStack.
			if (((localName.equalsIgnoreCase("body")) || copyStack.isEmpty())) {

			} else {
				((ComponentCopy) copyStack.peek()).addChilds(copyComponent);
			}
			copyStack.add(copyComponent);
		}
	}
	
}
