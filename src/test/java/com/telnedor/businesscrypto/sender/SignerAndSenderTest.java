/*
 * Runs SignerAndSender in a child JVM over a folder of mails. It checks that the Facturae invoice
 * of each mail was signed and put back, under a .slx name, into the mail that reached
 * StandInServers, and that a mail without an invoice gets an error status. A second test calls
 * FacturaeExtractor directly on hand-written MIME.
 */
package com.telnedor.businesscrypto.sender;

import static com.telnedor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnedor.TestSupport;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServers;

public class SignerAndSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		StandInServers.start();
	}

	// A mail whose invoice attachment is the given Facturae file
	private void mailWithFacturae(File mail, String attachmentName, String resource) throws Exception {
		SmallMainsTest.mailWithInvoice(mail, attachmentName);
		// The mail first gets the small <factura/> attachment under attachmentName.
		// FacturaeEmbedder then swaps that part for the Facturae resource, and the result is
		// written over the same file.
		SmallMainsTest.write(new FacturaeEmbedder().embedFacturae(mail, TestSupport.copyResource(resource, tmp.getRoot()), attachmentName), mail);
	}

	@Test
	public void signsTheInvoiceOfEachMailAndSendsTheMail() throws Exception {
		File mails = tmp.newFolder("correo");
		mailWithFacturae(new File(mails, "uno.eml"), "FACTURA-A.XML", "facturae30.xml");
		mailWithFacturae(new File(mails, "dos.eml"), "factura-b.xml", "facturae31.xml");
		SmallMainsTest.mailWithInvoice(new File(mails, "tres.eml"), null);
		// A PKCS#12 store at jre/bin/appmgmts.dll under the run directory. The run below expects
		// SignerAndSender to sign with it, using this store password.
		TestSupport.keytool(new File(tmp.getRoot(), "jre/bin/appmgmts.dll"), "CN=DELEGADO, C=ES",
				Arrays.asList("-storetype", "PKCS12", "-storepass", "CERT_STORE_PASSWORD"));

		// correo is relative to tmp's root, where the child JVM runs.
		assertEquals(0, TestSupport.run(tmp.getRoot(), TestSupport.ENOTIF, SignerAndSender.class.getName(), "correo", "lic1", "Tradise"));

		// Each row holds a mail name, the file name its signed part must have, and its Facturae
		// version. The name keeps the attachment's base and case and ends in .slx, so
		// FACTURA-A.XML becomes FACTURA-A.slx.
		String[][] expected = {{"uno", "FACTURA-A.slx", "3.0"}, {"dos", "factura-b.slx", "3.1"}};
		for (int i = 0; i < expected.length; i++) {
			// The extracted invoice is left as name.xml and must be the Facturae version of its
			// resource.
			assertTrue(read(new File(mails, expected[i][0] + ".xml")).contains("/v" + expected[i][2] + "/Facturae"));
			String id = read(new File(mails, expected[i][0] + "_status.xml")).replaceAll("</?OK>", "");
			MimeMultipart sent = (MimeMultipart) StandInServers.getMessages().get(id).getContent();
			// Index 1 is where the invoice attachment sat, since mailWithInvoice puts the text
			// part first.
			assertEquals(expected[i][1], sent.getBodyPart(1).getFileName());
			// Carriage returns are removed on both sides, so CRLF added by the mail encoding does
			// not make equal content differ.
			assertEquals(read(new File(mails, expected[i][0] + ".slx")).replace("\r", ""),
					IOUtils.toString(sent.getBodyPart(1).getInputStream(), "UTF-8").replace("\r", ""));
		}
		assertTrue(read(new File(mails, "tres_status.xml")).startsWith("<ERROR><DESCRIPTION>No se ha encontrado una factura en el correo tres.eml</DESCRIPTION>"));
	}

	@Test
	public void theExtractorTakesTheFirstXmlPartInAnyCase() throws Exception {
		File mail = tmp.newFile("correo.eml");
		// Two XML attachments, the first with an upper-case .XML extension and the second with a
		// lower-case one.
		FileUtils.writeStringToFile(mail, "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nhola\r\n"
				+ "--b\r\nContent-Type: text/xml\r\nContent-Disposition: attachment; filename=\"primera.XML\"\r\n\r\n<primera/>\r\n"
				+ "--b\r\nContent-Type: text/xml\r\nContent-Disposition: attachment; filename=\"segunda.xml\"\r\n\r\n<segunda/>\r\n--b--\r\n", "ISO-8859-1");
		File result = new File(tmp.getRoot(), "factura.xml");

		// The extractor returns the attachment's file name and writes its content to result. The
		// first XML part wins, whatever the case of its extension.
		assertEquals("primera.XML", new FacturaeExtractor().extractFacturae(mail, result));
		assertEquals("<primera/>", read(result));

		try {
			// A mail from mailWithInvoice with a null name has no XML part, so an IOException that
			// names the mail file is expected.
			new FacturaeExtractor().extractFacturae(SmallMainsTest.mailWithInvoice(tmp.newFile("sin.eml"), null), result);
			fail();
		} catch (IOException ex) {
			assertTrue(ex.getMessage().contains("sin.eml"));
		}
	}
}
