package com.telnedor.businesscrypto.signer.legalize.delegate;

import com.telnedor.business.InvoiceService;
import com.telnedor.business.InvoiceServiceFactory;
import com.telnedor.business.data.Invoice;
import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.common.ui.ProgressDialog;
import com.telnedor.common.GenericBase;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.data.SignedData;
import com.tradise.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Utilidad para el uso del servicio de firma delegada de las facturas. Para ello
 * necesita su nombre de usuario y el del servicio de firma, la contrase&ntilde;a.
 */
public class InvoiceDelegateSigner extends GenericBase {
	
	protected String fileToSign;
	String username;
	String tsPartner;
	protected File[] filesToSign;
	
	/**
	 * Constructor de la clase.
	 * @param fileToSign El nombre del fichero a firmar, o el nombre de un directorio con ficheros a firmar.
	 * @param username El nombre de usuario en el servicio de firma delegada.
	 * @param tsPartner El id del servicio de firma delegada
	 */
	public InvoiceDelegateSigner(String fileToSign, String username,
			String tsPartner) {
		this.fileToSign = fileToSign;
		this.filesToSign = null;
		this.tsPartner = tsPartner;
		this.username = username;
		setDefaultSSLContext();
	}
	
	/**
	 * Constructor de la clase. Recibe el nombe de usuario y el servicio de firma.
	 * @param filesToSign Array de ficheros a firmar.
	 * @param username El nombre de usuario en el servicio de firma delegada.
	 * @param tsPartner El id del servicio de firma delegada
	 */
	public InvoiceDelegateSigner(File[] filesToSign, String username,
			String tsPartner) {
		this.fileToSign = null;
		this.filesToSign = filesToSign;
		this.tsPartner = tsPartner;
		this.username = username;
		setDefaultSSLContext();
	}
	
	/**
	 * Firma una lista de facturas
	 * @param publish <code>true</code> si se ha de publicar la factura, <code>false</code> en caso contrario
	 * @param files La lista de facturas que se desean firmar.
	 */
	public void signInvoices(boolean publish, File[] files) {
		InvoiceService invoiceService = InvoiceServiceFactory.newService();
		for (int i = 0; i < files.length; i++) {
			FileInputStream fIn = null;
			FileOutputStream fOut = null;
			FileWriter fWriter = null;
			HttpURLConnection httpUrlConn = null;
			try {
				fIn = new FileInputStream(files[i]);
				Invoice invoice = invoiceService.readInvoice(fIn);
	    		
				ProgressDialog.increase(1);
				
	    		String publishParam = "&publish=true";  
	    		if (!publish) {
	    			publishParam= "&publish=false";
	    		}
	    		String formatParam = "&format=binary";
	    		String extension = ".slc";
	    		String format = "S/MIME";
	    		if (invoice.getFormat().startsWith("Facturae")) {
	    			formatParam = "&format=xml";
	    			extension = ".slx";
	    			format = "XMLDSig";
	    		}
	    		URL urlSSL = new URL(getStringProp("delegate") + 
					                  "?username=" + username + "&password=" + username + 
					                  "&partner=" + tsPartner + publishParam + 
					                  "&filename=" + URLEncoder.encode(files[i].getName(),"ISO-8859-1") +
					                  formatParam);
	    		System.out.println("URL:" + urlSSL);
	    		httpUrlConn = (HttpURLConnection) urlSSL.openConnection();
	    		httpUrlConn.setDoInput(true);
	    		httpUrlConn.setDoOutput(true);
	    		httpUrlConn.setRequestMethod("POST");
	    		invoiceService.writeInvoice(invoice, httpUrlConn.getOutputStream());
	    		httpUrlConn.connect();

	    		String response = httpUrlConn.getHeaderField("delegate-signature-response-code");
	    		
	    		if ("ok".equals(response)) {
	    			SignatureService signService = CryptoServiceProvider.getSignatureService("","");
	    			SignedData signedData = signService.readSignedData(httpUrlConn.getInputStream(), format);
	    			File signatureFile =  new File(files[i].getParent(), files[i].getName().substring(0, files[i].getName().length()-4) + extension);
	    			fOut = new FileOutputStream(signatureFile);
	    			signService.saveSignedData(signedData, fOut);
	    			fOut.close();
	    			
	    			String uuid = "--";
	    			if (publish) {
	    				uuid = httpUrlConn.getHeaderField("guard-id");
	    			}
	    			ErrorCode.writeOkStatusMessage(uuid, files[i]);
	    			File signatureInfoFile=  new File(files[i].getParent(), 
	    	                                        files[i].getName().substring(0, files[i].getName().length()-4) + 
	    	                                        "_signature_info.xml");
	    			fWriter = new FileWriter(signatureInfoFile);
	    			StringBuffer strBuffer = new StringBuffer();
	    			strBuffer.append("<SIGNATURE_INFO>");
	    			strBuffer.append("<HASH>" +new String(Hex.encode(signedData.getSignatures()[0].getContentDigest()))+ "</HASH>");
	    			strBuffer.append("</SIGNATURE_INFO>");
	    			fWriter.write(strBuffer.toString());
	    			fWriter.close();
	    		} else if ("auth error".equals(response)) {
	    			ErrorCode.writeErrorStatusMessage(
	    					"No está autorizado a utilizar el servicio.", 
	    					files[i], 
	    					"El servidor de factura delegada no tiene activos sus datos de usuario",
	    					1);
	    		} else if ("format error".equals(response)) {
	    			ErrorCode.writeErrorStatusMessage(
	    					"El formato de la factura no es correcto.", 
	    					files[i], 
	    					"Formato incorrecto", 
	    					1);
	    		} else {
	    			ErrorCode.writeErrorStatusMessage(
	    					"Error en el servidor de factura delegada.", 
	    					files[i], 
	    					"Se ha producido un error en el servidor de factura delegada, reintente la operación en unos minutos.", 
	    					1);
	    		}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    		ErrorCode.writeErrorStatusMessage(
	    				"Error procesando factura " + files[i].getName(), 
	    				files[i], 
	    				ex, 
	    				1);
	    	} finally {
	    		IOUtils.closeQuietly(fIn);
	    		IOUtils.closeQuietly(fOut);
	    		IOUtils.closeQuietly(fWriter);
	    		IOUtils.close(httpUrlConn);
	    	}
		}
		
		FileWriter fOut = null;
		try {
			File suscFile = new File(files[0].getParent(), "suscription.xml");
			fOut = new FileWriter(suscFile);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			TimestampSuscriptionInfo tsInfo = CryptoServiceProvider.getTimestampService(tsPartner, "Timestamp Service eFactura").getSuscriptionInfo(username, username.toCharArray());
			fOut.write("<SUSCRIPTION>");
			fOut.write("<NAME>"+tsInfo.getName()+"</NAME>");
			fOut.write("<BEGIN>"+dateFormat.format(tsInfo.getBegin())+"</BEGIN>");
			if (tsInfo.getEnd() != null) {
				fOut.write("<END>" + dateFormat.format(tsInfo.getEnd())+"</END>");
			}
			fOut.write("<MAX>"+tsInfo.getMaxTimestampTokens()+"</MAX>");
			fOut.write("<AVAILABLE>"+tsInfo.getAvailableTimestampTokens()+"</AVAILABLE>");
			fOut.write("</SUSCRIPTION>");
			fOut.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fOut);
		}
	}

	/**
	 * Actualiza el barra de progreso con el número de facturas obtenidas y firmadas y avisa de los mensajes
	 * de error producidos.
	 * @param publish <code>true</code> si se ha de publicar la factura, <code>false</code> en caso contrario
	 */
	public void processInvoices(boolean publish) {
		File[] files = getInvoiceFiles();
		if (files.length == 1) {
			ProgressDialog.setIndeterminate();
		} else {
			ProgressDialog.setMaximum(files.length);
		}
		signInvoices(publish, files);
	}
	
	/**
	 * Obtiene los ficheros a firmar.
	 */
	protected File[] getInvoiceFiles() {
		if (filesToSign != null) return filesToSign;
		
		File baseFile = new File(fileToSign);
		File[] result = null;
		if (baseFile.isDirectory()) {
			result = baseFile.listFiles();
		} else {
			result = new File[1];
			result[0] = baseFile;
		}
		return result;
	}
	/**
	 * Configura el objeto HTTPsURLConnection con el contexto SSL por defecto, que valida el
	 * certificado y el nombre del servidor con el almacén de confianza de la JVM.
	 */
	public void setDefaultSSLContext() {
		System.out.println("*****Iniciamos SSLContext***");
		
		//Obtenemos la instacia de SSLContext.
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException ex) {
			getLogger().severe("Error obteniendo SSLContext");
		}
		
		//Inicamos el contexto con los TrustManager por defecto.
		try {
			sc.init(null, null, new SecureRandom());
		} catch (KeyManagementException ex) {
			getLogger().severe("Error iniciando SSLContext");
		}
		//Seleccionamos javax.net.ssl.SSLSocketFactory.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

}
