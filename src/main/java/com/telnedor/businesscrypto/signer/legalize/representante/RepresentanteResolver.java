/*
 * Looks up a representative by NIF/CIF through the contract service: the URL-encoded identifier
 * goes to getRepresentante.do, a SAX reader feeds the XML reply into
 * RepresentanteRespContentHandler, and the handler's result is returned only when it reports
 * success.
 */
package com.telnedor.businesscrypto.signer.legalize.representante;

import com.telnedor.common.GenericBase;
import com.telnedor.common.logging.LoggingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RepresentanteResolver extends GenericBase {
		
	public RepresentanteResolver() {
	}
	
	public Representante find(String nif) throws IOException {
		// String.valueOf turns a null nif into the text "null", which is then sent as the query
		// value.
		URL url = new URL(getStringProp("contract") + 
				"/getRepresentante.do?NIFCIF=" + URLEncoder.encode(String.valueOf(nif), "ISO-8859-1"));
		LoggingUtils.getLogger().fine("Going to retrieve repr. details with URL = "+url.toString());
		
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.connect();
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		RepresentanteRespContentHandler handler = new RepresentanteRespContentHandler();
		try { 
			// External entities are not resolved from the server response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource queryIS = new InputSource(httpConn.getInputStream());
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(queryIS);
		} catch (Exception t) {
			// Any failure while setting features, opening the stream or parsing is rethrown as
			// what buildIllegalStateException builds, not as the IOException kept for replies the
			// handler rejects.
			throw buildIllegalStateException(t);
		}
				
		// Even a well-formed reply fails here when the handler marks it as not ok.
		if (handler.isOk()) {
			return handler.getRepresentante();
		} else {
			throw new IOException("Se ha producido un error en el servidor");
		}
	}

}
