package com.telnedor.businesscrypto.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FacturaeExtractor {

	/**
	 * Writes the first part whose file name ends in ".xml" (any case), the rule FacturaeEmbedder
	 * uses, to result and returns that file name. A mail without one throws.
	 */
	public String extractFacturae(File email, File result) throws MessagingException, IOException {
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(email);
			MimeMessage mimeMessage = new MimeMessage(null, fIn);
			MimeMultipart mp = new MimeMultipart(new MimePartDataSource(mimeMessage));
			for (int i = 0; i < mp.getCount(); i++) {
				String fileName = mp.getBodyPart(i).getFileName();
				if ((fileName != null) && fileName.toLowerCase().endsWith(".xml")) {
					FileUtils.copyInputStreamToFile(mp.getBodyPart(i).getInputStream(), result);
					return fileName;
				}
			}
			throw new IOException("El correo " + email.getName() + " no lleva ninguna factura .xml");
		} finally {
			IOUtils.closeQuietly(fIn);
		}
	}
}
