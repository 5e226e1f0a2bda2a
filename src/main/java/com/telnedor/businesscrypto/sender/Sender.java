/*
 * Sends MIME email files one by one as HTTPS POST bodies to a remote submission service and
 * records the outcome of each. The constructor installs the default SSL socket factory, sendFiles
 * walks a single file or every entry of a directory, and parseReply turns the server's XML reply
 * into a notification id or an EnotifException.
 */
package com.telnedor.businesscrypto.sender;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.common.ui.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;


import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Sender {

	File fileToSign;
	String licencia;
	public Sender(File fileToSign, String licencia) {
		this.fileToSign = fileToSign;
		this.licencia = licencia;
		setDefaultSSLContext();
	}

	protected File[] getEmailFiles(){
		File baseFile = this.fileToSign;
		File[] result = null;
		// A directory contributes every entry, unfiltered; any other path is sent as the only
		// file.
		if (baseFile.isDirectory()){
			result = baseFile.listFiles();
		}
		else{
			result = new File[1];
			result[0] = baseFile;
		}
		return result;
		
	}
	
	public void sendFiles(){
		File[] files = this.getEmailFiles();
		for (int i = 0; i < files.length; i++){
			FileInputStream fIn = null;
			HttpURLConnection httpConn = null;
			try{
				fIn = new FileInputStream(files[i]);
				MimeMessage mimeMessage = null;
				try{
					mimeMessage = new MimeMessage(null, fIn);
					ProgressDialog.increase(1);
				}
				catch(MessagingException ex){
					// A file that does not parse as MIME is logged with code 2 and skipped; the
					// finally block still closes its stream.
					ErrorCode.writeErrorStatusMessage("Error en el formato de correo del fichero "+files[i], files[i],"El fichero no forma un email en formato MIME válido", 2);										
					continue;
				}
				// The licence string is sent as both query parameters.
				URL url = new URL("https://www.submit-host.example/submit/email?username="+this.licencia+"&password="+this.licencia);
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setRequestMethod("POST");
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				// The serialised message is the whole request body.
				mimeMessage.writeTo(httpConn.getOutputStream());
				httpConn.connect();
				// Only status 200 is parsed. Any other code is logged with code 1 and the reply
				// body is not read. A 200 whose XML error code is not ok throws from parseReply
				// and is logged with code 1 by the catch below.
				if (httpConn.getResponseCode()==200){
					String id = this.parseReply(httpConn.getInputStream());
					ErrorCode.writeOkStatusMessage(id, files[i]);
				}
				else{
					ErrorCode.writeErrorStatusMessage("Error en el servidor",files[i], "Servidor de eNotificación ha devuelto el error:"+httpConn.getResponseCode(), 1);										
				}
			}
			catch (Exception ex){
				ErrorCode.writeErrorStatusMessage("Error procesando envio "+files[i].getName(),files[i], ex, 1);										
			}
			finally{
				IOUtils.closeQuietly(fIn);
				IOUtils.close(httpConn);
			}
		}		
	}
	
	/**
	 * Parses the reply with EnotifReplyParser as the SAX content handler: an error code of ok
	 * returns idNotif, and any other value is thrown as an EnotifException that carries it.
	 */
	public static String parseReply(InputStream is) throws SAXException, ParserConfigurationException, IOException, EnotifException{
		EnotifReplyParser reply = new EnotifReplyParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs from the server reply
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final InputSource queryIS = new InputSource(is);
		SAXParser saxParser = factory.newSAXParser();
		final XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(reply);
		xmlReader.parse(queryIS);
		if (reply.getErrorCode().equals("ok")){
			return reply.getIdNotif();
		}
		throw new EnotifException(reply.getErrorCode());
	}
	
	/**
     * Initialises the default SSL context with the platform's certificate validation
     */
    public void setDefaultSSLContext() {
    	System.out.println("*****Iniciamos SSLContext***");
		SSLContext sc = null;
		try{
	    	sc = SSLContext.getInstance("SSL");
		}
		catch(NoSuchAlgorithmException ex){
			ex.printStackTrace();
		}
		try {
	    	// Null key and trust managers make the context fall back to the platform's default key
	    	// and trust material.
	    	sc.init(null, null, new SecureRandom());
		}
		catch(KeyManagementException keyEx){
			keyEx.printStackTrace();
			}
		// Sets the factory for every HttpsURLConnection created later in this JVM, not only for
		// this Sender's connections.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

}
