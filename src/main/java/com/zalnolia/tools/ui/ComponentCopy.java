/*
 * Holds one node as a small tree: a name, a text value, an attribute map and an ordered child
 * list. The add and set methods fill them and the getters read them back.
 */
package com.zalnolia.tools.ui;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 组件属性的快照
 * 
 */
public class ComponentCopy {
	public static ComponentCopy CC;
	public static Component COMPONENT;
	public static Component COMPONENTPARTLY;

	public String nodeName_;
	public String nodeValue_;

	public ArrayList nodeChildren_ = new ArrayList(2);
	public HashMap nodeAttrsMap_ = new HashMap(5);

	public void addAttrs(String key, String value) {
		nodeAttrsMap_.put(key, value);
	}

	public void addChilds(Object obj) {
		nodeChildren_.add(obj);
	}

	public Object getAttr(String key) {
		return nodeAttrsMap_.get(key);
	}

	public Object getAttrs() {
		return nodeAttrsMap_;
	}

	/**
	 * Throws ClassCastException when the child at index was added as anything other than a
	 * ComponentCopy.
	 */
	public ComponentCopy getChild(int index) {
		return (ComponentCopy) nodeChildren_.get(index);
	}

	public ArrayList getChildren() {
		return nodeChildren_;
	}

	public String getName() {
		return nodeName_;
	}

	public String getValue() {
		return nodeValue_;
	}

	public void setName(String nname) {
		nodeName_ = nname;
	}

	public void setValue(String val) {
		nodeValue_ = val;
	}
}
