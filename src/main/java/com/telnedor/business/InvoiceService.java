/*
 * Turns an XML stream into an Invoice and back, choosing the JAXB binding by the namespace of the
 * root element. readInvoice parses the stream into a DOM with external entities turned off,
 * compares the root namespace with the two constants, and unmarshals the DOM with the matching
 * Facturae class, tagging the Invoice with its format name. writeInvoice marshals the held object
 * with the context of its own runtime class, so a read invoice is written back in the format it
 * came in. Both methods use the static cache of contexts, which is filled on first use.
 */
package com.telnedor.business;

import com.telnedor.business.data.Invoice;
import com.telnedor.business.exception.InvalidInvoiceException;
import com.telnedor.business.formats.facturae30.Facturae;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and writes Facturae 3.0 and 3.1 invoices.
 */
public class InvoiceService {

	private static final String FACTURAE30_NAMESPACE = "http://www.facturae.es/Facturae/2007/v3.0/Facturae";
	private static final String FACTURAE31_NAMESPACE = "http://www.facturae.es/Facturae/2007/v3.1/Facturae";

	// A JAXB context is costly to build, so each format's is built once and kept
	private static Map<Class, JAXBContext> contexts = new HashMap<Class, JAXBContext>();

	/**
	 * Synchronized because the cache is a plain HashMap shared by all threads; a context is built
	 * on the first request for a class, and the same one is returned after that.
	 */
	private static synchronized JAXBContext getContext(Class type) throws JAXBException {
		JAXBContext context = contexts.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			contexts.put(type, context);
		}
		return context;
	}

	/**
	 * The format is told by the namespace of the root element; anything that is not a Facturae
	 * 3.0 or 3.1 invoice throws InvalidInvoiceException.
	 */
	public Invoice readInvoice(InputStream input) throws IOException, InvalidInvoiceException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed, or getNamespaceURI below returns null and every
			// document would be rejected.
			factory.setNamespaceAware(true);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = factory.newDocumentBuilder().parse(input);
			// A root without a namespace gives null, which equals neither constant and falls
			// through to the InvalidInvoiceException.
			String namespace = document.getDocumentElement().getNamespaceURI();
			if (FACTURAE30_NAMESPACE.equals(namespace)) {
				return new Invoice("Facturae30", getContext(Facturae.class).createUnmarshaller().unmarshal(document));
			} else if (FACTURAE31_NAMESPACE.equals(namespace)) {
				return new Invoice("Facturae31", getContext(com.telnedor.business.formats.facturae31.Facturae.class).createUnmarshaller().unmarshal(document));
			}
			throw new InvalidInvoiceException();
		} catch (SAXException ex) {
			// Malformed XML and XML that does not fit the binding both surface as
			// InvalidInvoiceException, with the cause kept.
			throw new InvalidInvoiceException(ex);
		} catch (JAXBException ex) {
			throw new InvalidInvoiceException(ex);
		} catch (ParserConfigurationException ex) {
			// A parser that cannot be configured, for example one that rejects the entity
			// features, is a problem of the environment rather than bad input, so it is reported
			// as an IOException.
			throw new IOException(ex);
		}
	}

	public void writeInvoice(Invoice invoice, OutputStream output) throws IOException {
		// The class of the object picks the context: a facturae31.Facturae gets the 3.1 context,
		// so no format name is needed here.
		Object facturae = invoice.getUnderlyingJAXBObject();
		try {
			getContext(facturae.getClass()).createMarshaller().marshal(facturae, output);
		} catch (JAXBException ex) {
			throw new IOException(ex);
		}
	}
}
