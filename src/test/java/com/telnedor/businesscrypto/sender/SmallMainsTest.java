/*
 * Checks the EnotifReplyParser main and FacturaeEmbedder, and holds the static helpers the other
 * sender tests use to build mails. mailWithInvoice builds a message with an optional invoice part
 * and saves it through write, which stores any MimeMessage in a file.
 */
package com.telnedor.businesscrypto.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmallMainsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theReplyParserMainPrintsTheSampleReply() throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main
		// cannot leave later output going to the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bOut, true, "UTF-8"));
		try {
			EnotifReplyParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed, so the check holds whatever line separator println uses.
		assertEquals("Error:ok\nId:5a98106a-9841-499d-ab57-b7aed286900e\n", bOut.toString("UTF-8").replace("\r", ""));
	}

	/**
	 * A mail with a text part, a FACTURA.XML attachment and a PDF, written to a file.
	 */
	public static File mailWithInvoice(File file, String invoiceName) throws Exception {
		// A null session is enough to build and serialise the message.
		MimeMessage message = new MimeMessage((Session) null);
		message.setRecipients(MimeMessage.RecipientType.TO, "cliente@ejemplo.es");
		message.setSubject("Factura");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Adjuntamos la factura");
		multipart.addBodyPart(text);
		// With a null name no invoice part is added, so the PDF becomes part 1 instead of part 2.
		// Tests use this for mails without an invoice.
		if (invoiceName != null) {
			MimeBodyPart invoice = new MimeBodyPart();
			invoice.setContent("<factura/>", "text/xml");
			invoice.setFileName(invoiceName);
			multipart.addBodyPart(invoice);
		}
		MimeBodyPart pdf = new MimeBodyPart();
		// The PDF part only carries a short text under a .pdf file name.
		pdf.setText("%PDF-1.4");
		pdf.setFileName("anexo.pdf");
		multipart.addBodyPart(pdf);
		message.setContent(multipart);
		return write(message, file);
	}

	public static File write(MimeMessage message, File file) throws Exception {
		// saveChanges brings the headers in line with the content before writing. The stream is
		// closed even if writing fails, and the same file is returned so calls can be chained.
		message.saveChanges();
		FileOutputStream fOut = new FileOutputStream(file);
		try {
			message.writeTo(fOut);
		} finally {
			IOUtils.closeQuietly(fOut);
		}
		return file;
	}

	@Test
	public void theEmbedderReplacesTheXmlAttachmentInItsPlace() throws Exception {
		File mail = mailWithInvoice(tmp.newFile("envio.eml"), "FACTURA.XML");
		File signed = tmp.newFile("firmada.slx");
		FileUtils.writeStringToFile(signed, "<firmada/>", "UTF-8");

		MimeMessage message = new FacturaeEmbedder().embedFacturae(mail, signed, "FACTURA.slx");

		MimeMultipart multipart = (MimeMultipart) message.getContent();
		// Still three parts: the signed invoice sits at index 1 where the XML was, with the text
		// before it and the PDF after it unchanged.
		assertEquals(3, multipart.getCount());
		assertEquals("FACTURA.slx", multipart.getBodyPart(1).getFileName());
		assertEquals("<firmada/>", IOUtils.toString(multipart.getBodyPart(1).getInputStream(), "UTF-8"));
		assertEquals("anexo.pdf", multipart.getBodyPart(2).getFileName());
		assertTrue(multipart.getBodyPart(0).isMimeType("text/plain"));
	}
}
