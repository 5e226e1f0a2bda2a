package com.telnedor.businesscrypto.sender;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CheckNotifCert {
	/**
	 * Lee la respuesta del servidor
	 * @param is Flujo de entrada
	 * @return Parser rellenado
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	protected static ActaReplyParser parseReply(InputStream is) throws SAXException, ParserConfigurationException, IOException {
		// Delegamos el parseo completo al parser SAX configurado
		ActaReplyParser reply = new ActaReplyParser();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Sin entidades externas en la respuesta recibida
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource queryIS = new InputSource(is);
		SAXParser  saxParser = factory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(reply);
		xmlReader.parse(queryIS);	
		
		return reply;
	}	
	
	/**
	 * Null key and trust managers mean the JVM defaults are used. The factory becomes the default
	 * for every HttpsURLConnection opened afterwards in this JVM.
	 */
	public static void setDefaultSSLContext() { 
			System.out.println("*****Iniciamos SSLContext***");
			// Install an SSL context using the platform's default trust managers
			SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			}
			try {
				sc.init(null, null, new SecureRandom());
			} catch (KeyManagementException ex) {
				ex.printStackTrace();
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			
	}
	
	
	public static void main(String args[]) {
		try {
			// Must run before openConnection, because a connection takes the default socket
			// factory when it is created.
			setDefaultSSLContext();
	
			// Consultamos el estado del acta en el servidor
			URL url = new URL("https://www.avisos.example/minute/check.do?reference=" + args[0] + "&minutetype=" + args[1]);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestMethod("GET");

			ActaReplyParser actaReply = parseReply(httpConn.getInputStream());
			// Exit codes: 0 available and successful, -2 available but failed, -1 not available, 2
			// any exception. Negative codes appear as 254 and 255 on POSIX systems.
			if (actaReply.isAvailable()) {
				if (actaReply.isSuccessful()) { // Todo OK
					System.exit(0);		
				} else { // Error
					System.exit(-2);	
				}
			} else { // No disponible
					System.exit(-1);	

			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(2);
		}
	}
	
	
	
}
