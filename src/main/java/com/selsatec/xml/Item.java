/*
 * Wraps a DOM element for simple reading: name, trimmed text, child elements, and the first child
 * of a given name.
 */
package com.selsatec.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * xml元素
 */
public class Item {
	Element element;

	public Item(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.getTagName();
	}

	/**
	 * The element's text, trimmed.
	 */
	public String getValue() {
		return element.getTextContent().trim();
	}

	/**
	 * The child elements.
	 */
	public List<Item> getItemList() {
		List<Item> items = new ArrayList<Item>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text, comment and other non-element nodes are skipped, keeping document order.
			if (node instanceof Element)
				items.add(new Item((Element) node));
		}
		return items;
	}

	/**
	 * The first child element of that name, or null.
	 */
	public Item $(String name) {
		// The child list is rebuilt on every call.
		for (Item item : getItemList()) {
			if (item.getName().equals(name))
				return item;
		}
		return null;
	}
}
