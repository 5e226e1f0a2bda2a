/*
 * Base SAX handler that collects character data between element events and passes element starts
 * and ends to subclasses. Both element callbacks call the subclass hook first and clear the buffer
 * afterwards, so a hook sees only the text since the previous tag. For <a>x<b>y</b>z</a>, the
 * contents are "y" at the end of b and only "z" at the end of a. All other callbacks do nothing,
 * and ignorable whitespace is not collected.
 */
package com.telnedor.xml.sax;

import com.telnedor.common.GenericBase;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public abstract class BasicContentHandler extends GenericBase implements ContentHandler {

	//	Text collected since the last element start or end.
	private StringBuffer tagContents = new StringBuffer();


	public void characters(char[] ch, int start, int length) {
		tagContents.append(ch, start, length);
	}

	
	public void skippedEntity(String name) throws SAXException {
	}


	public void processingInstruction(String target, String data) throws SAXException {
	}


	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}


	public void endPrefixMapping(String prefix) throws SAXException {
	}


	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}


	public void endDocument() throws SAXException {
	}


	public void startDocument() throws SAXException {
	}


	public void setDocumentLocator(Locator locator) {
	}
	
	
	/**
	 * For example, localName "" with qName "ns:item" gives "ns:item".
	 */
	protected String getTagName(String localName, String qName) {
		if (localName == null || localName.equals("")) {
			//	SAX processor is not configured to be namespace-aware, rendering
			//	localName moot.
			localName = qName;
		}
		
		return localName;
	}


	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		doStartElement(namespaceURI, localName, qName, attributes);
		// Clearing after the hook lets doStartElement still read the text that came before this
		// start tag.
		resetTagContents();
	}
	
	
	public abstract void doStartElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException;


	public void endElement(String namespaceURI, String localName, String qName) {
		doEndElement(namespaceURI, localName, qName);
		resetTagContents();
	}
	
	
	protected abstract void doEndElement(String namespaceURI, String localName, String qName);


	protected void resetTagContents() {
		tagContents = new StringBuffer();
	}


	protected String getTagContents() {
		return tagContents.toString();
	}


	/**
	 * Strips leading and trailing whitespace, so indentation around a value is dropped.
	 */
	protected String getTrimmedTagContents() {
		return tagContents.toString().trim();
	}
}
