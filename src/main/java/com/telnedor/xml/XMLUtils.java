/*
 * Static helpers for reading XML into DOM, running XSLT transformations, writing nodes out as
 * text, and walking and comparing DOM trees. Every transform overload fills in defaults or wraps
 * its arguments as stream or DOM sources and results, so all of them end in the Source/Result
 * version. That version builds a fresh TransformerFactory, applies the resolver and parameters,
 * and runs the stylesheet. The serializeNode overloads likewise lead into the Writer version,
 * which runs an identity transform. The navigation and comparison methods keep no state and work
 * directly on the DOM nodes they are given.
 */
package com.telnedor.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XMLUtils {

	/**
	 * Parses the whole stream into a DOM document using a new default factory, which is neither
	 * validating nor namespace-aware, so element names keep their prefixes. Parse errors surface
	 * as SAXException.
	 */
	public static Document readDOMDocument(InputStream input) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document doc = docBuilder.parse(input);

		return doc;
	}


	public static void transform(InputStream xmlInput, InputStream xslInput, OutputStream outputData) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlInput, xslInput, outputData, null);
	}


	public static void transform(InputStream xmlInput, InputStream xslInput, OutputStream outputData, URIResolver uriResolver) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlInput, xslInput, outputData, uriResolver, null);
	}


	/**
	 * Wrapping byte streams lets the XML parser detect each input's encoding from the document
	 * itself.
	 */
	public static void transform(InputStream xmlInput, InputStream xslInput, OutputStream outputData, URIResolver uriResolver, Map parameters) throws TransformerException, TransformerFactoryConfigurationError {
		StreamSource xmlData = new StreamSource(xmlInput);
		StreamSource xslData = new StreamSource(xslInput);
		StreamResult resultData = new StreamResult(outputData);
		
		transform(xmlData, xslData, resultData, uriResolver, parameters);
	}


	public static void transform(Reader xmlInput, Reader xslInput, Writer outputData) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlInput, xslInput, outputData, null);
	}


	public static void transform(Reader xmlInput, Reader xslInput, Writer outputData, URIResolver uriResolver) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlInput, xslInput, outputData, uriResolver, null);
	}


	/**
	 * Character-stream variant: the readers supply already decoded text, so an encoding declared
	 * inside the inputs plays no part in decoding them.
	 */
	public static void transform(Reader xmlInput, Reader xslInput, Writer outputData, URIResolver uriResolver, Map parameters) throws TransformerException, TransformerFactoryConfigurationError {
		StreamSource xmlData = new StreamSource(xmlInput);
		StreamSource xslData = new StreamSource(xslInput);
		StreamResult resultData = new StreamResult(outputData);

		transform(xmlData, xslData, resultData, uriResolver, parameters);
	}


	public static void transform(Node xmlNode, Node xslNode, Node outputNode) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlNode, xslNode, outputNode, null);
	}


	public static void transform(Node xmlNode, Node xslNode, Node outputNode, URIResolver uriResolver) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlNode, xslNode, outputNode, uriResolver, null);
	}


	/**
	 * DOMResult adds the output as children of outputNode, so outputNode must be a node that can
	 * take children, such as a Document, DocumentFragment or Element.
	 */
	public static void transform(Node xmlNode, Node xslNode, Node outputNode, URIResolver uriResolver, Map parameters) throws TransformerException, TransformerFactoryConfigurationError {
		DOMSource xmlData = new DOMSource(xmlNode);
		DOMSource xslData = new DOMSource(xslNode);
		DOMResult resultData = new DOMResult(outputNode);

		transform(xmlData, xslData, resultData, uriResolver, parameters);
	}
	
	
	public static void transform(Source xmlData, Source xslData, Result resultData) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlData, xslData, resultData, null);
	}
	
	public static void transform(Source xmlData, Source xslData, Result resultData, URIResolver uriResolver) throws TransformerException, TransformerFactoryConfigurationError {
		transform(xmlData, xslData, resultData, uriResolver, null);
	}
	
	/**
	 * Every call builds and configures a new factory and compiles the stylesheet again, so nothing
	 * is cached between calls. Secure processing is switched on before any other setting.
	 */
	public static void transform(Source xmlData, Source xslData, Result resultData, URIResolver uriResolver, Map parameters) throws TransformerException, TransformerFactoryConfigurationError {
		TransformerFactory tfactory = TransformerFactory.newInstance();
		tfactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		try {
			// External DTDs and stylesheets are only reached through the given URIResolver
			tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			// Attributes not supported by this TransformerFactory implementation
		}
		
		if (uriResolver != null) {
			tfactory.setURIResolver(uriResolver);
		}
		
		// The stylesheet is compiled here, after the resolver has been set, so its imports and
		// includes are looked up through that resolver.
		Transformer transformer = tfactory.newTransformer(xslData);

		if (parameters != null) {
			Iterator keysIt = parameters.keySet().iterator();
			
			while (keysIt.hasNext()) {
				// Keys must be Strings, and any other key type fails here with ClassCastException.
				// Values are passed as given, and with a null map the stylesheet's own parameter
				// defaults apply.
				String key = (String)keysIt.next();
				transformer.setParameter(key, parameters.get(key));
			}
		}

		transformer.transform(xmlData, resultData);
	}


	public static void serializeNode(Node node, Writer output) throws TransformerException, TransformerFactoryConfigurationError {
		// Defaults the encoding named in the output to ISO-8859-1.
		serializeNode(node, output, "ISO-8859-1");
	}


	/**
	 * Runs an identity transform that copies the node unchanged as text. Because a Writer receives
	 * characters, the encoding property only decides what the XML declaration states, and the
	 * Writer decides the bytes.
	 */
	public static void serializeNode(Node node, Writer output, String encoding) throws TransformerException, TransformerFactoryConfigurationError {
		TransformerFactory tfactory = TransformerFactory.newInstance();
		Transformer transformer = tfactory.newTransformer();

		DOMSource source = new DOMSource(node);
		StreamResult result = new StreamResult(output);
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		
		transformer.transform(source, result);
	}


	public static void serializeNode(Node node, OutputStream output, String encoding) throws TransformerException, TransformerFactoryConfigurationError {
		// The writer uses the same charset so the bytes match the declared encoding. An unknown
		// charset name throws here, before any output is written.
		OutputStreamWriter writer = new OutputStreamWriter(output, Charset.forName(encoding));
		serializeNode(node, writer, encoding);
	}


	public static void serializeNode(Node node, OutputStream output) throws TransformerException, TransformerFactoryConfigurationError {
		serializeNode(node, output, "ISO-8859-1");
	}


	/**
	 * Skips text, comment and other non-element children and returns the first element child. It
	 * returns null when there is none, including for an element with no children.
	 */
	public static Element getFirstChildElement(Element elem) {
		Node node = elem.getFirstChild();
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}

		return (Element) node;
	}


	/**
	 * Scans forward from the node right after elem, skipping non-element siblings, and returns
	 * null when no later sibling is an element. Earlier siblings are never examined.
	 */
	public static Element getFirstSiblingElement(Element elem) {
		Node node = elem.getNextSibling();
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}


	/**
	 * Only the first child is touched. For <a>old</a> the text becomes value, but any later
	 * children stay in place. With no children, a new text node holding value is appended.
	 */
	public static void replaceContent(Element elem, String value) {
		
		if (elem.getFirstChild() != null) {
			elem.getFirstChild().setNodeValue(value);
		}else{
			 Text txtNode = elem.getOwnerDocument().createTextNode(value);
	         elem.appendChild(txtNode);
		}
	}


	/**
	 * Matches getNodeName exactly, so prefixed names must include the prefix, and text children
	 * are named #text. The found flag ends the loop at the first match, and null is returned when
	 * nothing matches.
	 */
	public static Node getChildNodeWithName(Node parent, String childName) {
		NodeList children = parent.getChildNodes();
		Node soughtNode = null;
		boolean found = false;

		for (int i=0; !found && i<children.getLength(); i++) {
			Node currentChild = children.item(i);
			String currentName = currentChild.getNodeName();

			found = childName.equals(currentName);

			if (found) {
				soughtNode = currentChild;
			}
		}

		return soughtNode;
	}


	/**
	 * Deep structural comparison: type, name and value must agree (two nulls count as equal), then
	 * attributes, then children recursively. Attribute order is ignored, so <a x="1" y="2"/>
	 * equals <a y="2" x="1"/>. Child order and whitespace text nodes do count, so <a><b/><c/></a>
	 * differs from <a><c/><b/></a>.
	 */
	public static boolean equal(Node xml1, Node xml2) {
		if (xml1.getNodeType() != xml2.getNodeType()) {
			return false;
		}
		if (!ObjectUtils.equals(xml1.getNodeName(), xml2.getNodeName())) {
			return false;
		}
		if (!ObjectUtils.equals(xml1.getNodeValue(), xml2.getNodeValue())) {
			return false;
		}
		if (!equalAttributes(xml1, xml2)) {
			return false;
		}

		return equalChildren(xml1, xml2);
	}


	private static boolean equalAttributes(Node xml1, Node xml2) {
		NamedNodeMap attrs1 = xml1.getAttributes();
		NamedNodeMap attrs2 = xml2.getAttributes();

		// Only elements carry an attribute map. If just one side has a map the nodes differ, and
		// two nulls leave nothing to compare.
		if ((attrs1 == null) ^ (attrs2 == null)) {
			return false;
			
		} else if (attrs1 != null) {
			if (attrs1.getLength() != attrs2.getLength()) {
				return false;

			} else {
				// Equal counts, plus every name from the first map being found with the same value
				// in the second, means both hold the same set, since names within one map are
				// unique.
				for (int i=0; i<attrs1.getLength(); i++) {
					Node attrFrom1 = attrs1.item(i);
					String attrName = attrFrom1.getNodeName();
					Node attrFrom2 = attrs2.getNamedItem(attrName);

					if (attrFrom2 == null) {
						return false;
					}

					if (!attrFrom1.getNodeValue().equals(attrFrom2.getNodeValue())) {
						return false;
					}
				}
			}
		}

		return true;
	}


	private static boolean equalChildren(Node xml1, Node xml2) {
		NodeList children1 = xml1.getChildNodes();
		NodeList children2 = xml2.getChildNodes();

		// Comparing lengths first keeps the paired index walk below from running past the shorter
		// list.
		if (children1.getLength() != children2.getLength()) {
			return false;
		}

		for (int i=0; i<children1.getLength(); i++) {
			Node childFrom1 = children1.item(i);
			Node childFrom2 = children2.item(i);

			if (!equal(childFrom1, childFrom2)) {
				return false;
			}
		}

		return true;
	}
}
