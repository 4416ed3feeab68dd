/*
 * Two helpers for the gateway's XML answers. getDomElement parses a whole answer string into a DOM
 * Document with a default DocumentBuilderFactory. getValue reads the text of one named element
 * below a given element.
 */
package com.op.android.net;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the gateway's XML answers.
 */
class OPXMLParser {

	Document getDomElement(String xml) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Text of the first child element with the given name, or null when there is none.
	 */
	String getValue(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		// getElementsByTagName searches all descendants in document order, so the first match at
		// any depth is used, not only a direct child.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
