/*
 * Checks two XMLUtils methods. A parsed document written to a stream with serializeNode must parse
 * back equal to the original, with its non-ASCII text intact. transform must pass map entries to
 * the stylesheet as parameters.
 */
package com.telnedor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLUtilsTest {

	/**
	 * Encodes the text as UTF-8, so the parser sees the ñ of "España" as UTF-8 bytes.
	 */
	private static Document parse(String xml) throws Exception {
		return XMLUtils.readDOMDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void aDocumentSerializedToAStreamReadsBackEqual() throws Exception {
		// Puts the non-ASCII text both in an attribute and in mixed content, after the child
		// element.
		Document doc = parse("<pais nombre=\"España\"><capital>Madrid</capital>España</pais>");
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		XMLUtils.serializeNode(doc, bOut);

		Document again = XMLUtils.readDOMDocument(new ByteArrayInputStream(bOut.toByteArray()));
		assertTrue(XMLUtils.equal(doc, again));
		assertEquals("España", again.getDocumentElement().getAttribute("nombre"));
		// Changing only the trailing text from "España" to "Francia" makes equal return false.
		assertFalse(XMLUtils.equal(doc, parse("<pais nombre=\"España\"><capital>Madrid</capital>Francia</pais>")));
	}

	@Test
	public void aTransformTakesTheStylesheetParameters() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:param name=\"saludo\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"$saludo\"/>, <xsl:value-of select=\"persona\"/></xsl:template></xsl:stylesheet>";
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		// The map sets the stylesheet's "saludo" parameter. The text output method gives "Hola,
		// Ana" with no XML declaration.
		XMLUtils.transform(new ByteArrayInputStream("<persona>Ana</persona>".getBytes("UTF-8")), new ByteArrayInputStream(xsl.getBytes("UTF-8")),
				bOut, null, Collections.singletonMap("saludo", "Hola"));

		assertEquals("Hola, Ana", bOut.toString("UTF-8"));
	}
}
