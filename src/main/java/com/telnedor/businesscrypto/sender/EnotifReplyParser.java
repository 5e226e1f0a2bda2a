/*
 * SAX handler that reads a one-element reply: an OK element holds an identifier and an ERROR
 * element holds an error description. When such an element ends, doEndElement stores the text the
 * base handler collected into idNotif and errorCode, which the getters expose. main parses a fixed
 * sample reply and prints both fields.
 */
package com.telnedor.businesscrypto.sender;

import com.telnedor.xml.sax.BasicContentHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EnotifReplyParser extends BasicContentHandler {
	String idNotif; // Identificador devuelto en una respuesta OK
	String errorCode; // 'ok' o cualquier otro string indica que ha habido error. Directamente la descripción del error.


	/**
	 * Start tags need no handling; only end tags carry the result.
	 */
	public void doStartElement(String uri, String localName, String qName, Attributes attributes)	throws SAXException {
	
	}
	
	public String getIdNotif() {
		return idNotif; 
	}
	public String getErrorCode() {
		return errorCode;	
	}	
	
	protected void doEndElement(String namespaceURI, String localName, String qName) {
		// localName is empty when the parser is not namespace-aware, so qName is used instead.
		String eName = localName;
		if ("".equals(eName))
			eName = qName;

		// Other element names leave both fields unchanged, so a reply with neither OK nor ERROR
		// leaves both null.
		if (eName.equals("OK")) {
			idNotif = getTagContents();
			errorCode = "ok";
		} else if (eName.equals("ERROR")) {
			idNotif = null;
			errorCode = getTagContents();
		}
	}	
 

	public static void main(String args[]) {
		EnotifReplyParser reply = new EnotifReplyParser();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><OK>5a98106a-9841-499d-ab57-b7aed286900e</OK>".getBytes("ISO-8859-1"));
			InputSource queryIS = new InputSource(bIn);
			SAXParser  saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(reply);
			xmlReader.parse(queryIS);	
			
			System.out.println("Error:" + reply.errorCode);
			System.out.println("Id:" + reply.idNotif);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
