/*
 * Parses a stream into a DOM with default factory settings and keeps its root element; getRoot is
 * null before Parse.
 */
package com.selsatec.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * xml文档
 */
public class Xml {
	Item root;

	public void Parse(InputStream input) throws Exception {
		root = new Item(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement());
	}

	public Item getRoot() {
		return root;
	}
}
