package com.garsazo.platform.xml;

import org.w3c.dom.Element;

/**
 * Reads the XML documents the server sends.
 */
public interface XMLParser {
	/**
	 * @return The root element of the document
	 * @throws Exception If the text is not well-formed XML
	 */
	public Element parse(String xml) throws Exception;
}
