/*
 * Replaces the XML attachment in a MIME message with the content of another file. The file
 * overload parses the message from disk, closes the stream, and passes the message to the
 * MimeMessage overload, which scans the top-level parts for the first one whose file name ends in
 * .xml and swaps in a new part built from the given file.
 */
package com.telnedor.businesscrypto.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

import org.apache.commons.io.IOUtils;

public class FacturaeEmbedder {
	public MimeMessage embedFacturae(File mimeMessageFile, File facturaeToEmbed, String name) throws MessagingException, IOException {
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(mimeMessageFile);
			// The message is read with a null session before the stream is closed in finally.
			MimeMessage mimeMessage = new MimeMessage(null, fIn);
			embedFacturae(mimeMessage, facturaeToEmbed, name);
			return mimeMessage;
		} finally {
			IOUtils.closeQuietly(fIn);
		}
	}
	public void embedFacturae(MimeMessage mimeMessage, File facturaeToEmbed, String name) throws MessagingException, IOException {  
		MimePartDataSource ds = new MimePartDataSource(mimeMessage);    
		MimeMultipart mp = new MimeMultipart(ds);
		System.out.println("Partes:" + mp.getCount() + " Tipo:" + mp.getContentType());

		for (int i = 0; i < mp.getCount(); i++) {
			String fileName = mp.getBodyPart(i).getFileName();
			// Matching ignores case, so 'FACTURA.XML' counts; parts without a file name are
			// skipped.
			if ((fileName != null) && fileName.toLowerCase().endsWith(".xml")) {
				MimeBodyPart bp = new MimeBodyPart();
				bp.attachFile(facturaeToEmbed);
				bp.setFileName(name);

				bp.addHeader("Content-Transfer-Encoding", "quoted-printable"); 
				bp.addHeader("Content-Type", "text/xml"); 
				
				// Inserting at i shifts the old part to i + 1, which is then removed, so the new
				// part keeps the original position.
				mp.addBodyPart(bp, i);
				mp.removeBodyPart(i + 1);
				mimeMessage.setContent(mp);
				// Only the first match is replaced; if no part matches, the message is left as it
				// was and saveChanges is not called.
				mimeMessage.saveChanges(); 
				return;
			}
			
		}
	}

	/**
	 * Sample run against fixed local files; the result is not written out.
	 */
	public static void main(String args[]) {
		 try {
			 FacturaeEmbedder fe = new FacturaeEmbedder();
			 MimeMessage mimeMessage = new MimeMessage(null, new FileInputStream("F:/Release_COM_BusinessDocs/Real/envios/envio.eml"));
			 fe.embedFacturae(mimeMessage, new File("F:/Release_COM_BusinessDocs/Real/envios/envio.xml"), "factura.xml");
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }
	}

}
