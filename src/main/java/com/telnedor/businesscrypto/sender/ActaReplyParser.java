/*
 * SAX handler that keeps the last AVAILABLE and SUCCESSFUL values it sees as booleans. Other
 * elements are ignored, and element starts do nothing.
 */
package com.telnedor.businesscrypto.sender;

import com.telnedor.xml.sax.BasicContentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the acta state replied by the e-notification service:
 * &lt;MINUTE&gt;&lt;AVAILABLE&gt;true|false&lt;/AVAILABLE&gt;&lt;SUCCESSFUL&gt;true|false&lt;/SUCCESSFUL&gt;&lt;/MINUTE&gt;
 */
public class ActaReplyParser extends BasicContentHandler {

	boolean available;
	boolean successful;

	public void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	}

	protected void doEndElement(String namespaceURI, String localName, String qName) {
		String eName = getTagName(localName, qName);
		if (eName.equals("AVAILABLE")) {
			// Boolean.valueOf gives true only for "true" in any case; any other text, or empty
			// text, gives false, and an absent element leaves false as well.
			available = Boolean.valueOf(getTrimmedTagContents()).booleanValue();
		} else if (eName.equals("SUCCESSFUL")) {
			successful = Boolean.valueOf(getTrimmedTagContents()).booleanValue();
		}
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
