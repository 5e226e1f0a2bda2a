// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.content;

import com.tradise.crypto.signature.content.data.DOMContent;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DOMContentService {

    /**
     * Parses the XML, namespace-aware; anything that is not XML throws IOException.
     */
    public DOMContent buildDOMContent(InputStream input) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return new DOMContent(factory.newDocumentBuilder().parse(input));
        } catch (SAXException ex) {
            throw new IOException("El contenido no es XML", ex);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
    }
}
