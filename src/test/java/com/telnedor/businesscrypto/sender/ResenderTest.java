/*
 * Runs the Resender main in a child JVM over a folder of signed actas and checks the status file
 * it writes next to each one. Each acta wraps a mail with an invoice as the second part of a
 * multipart message, saved as acta.pdf and signed with DelegateSigner using the first chain of the
 * StandInServers key store. A plain PDF with no attachment is added for the error path. With
 * ENOTIF each resent message must reach StandInServers under the id in its status file. With a
 * hosts file of its own, every acta must report a failed send.
 */
package com.telnedor.businesscrypto.sender;

import static com.telnedor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.telnedor.TestSupport;
import com.telnedor.businesscrypto.signer.legalize.delegate.DelegateSigner;
import com.tradise.crypto.CryptoServiceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServers;

public class ResenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		StandInServers.start();
	}

	/**
	 * An acta as the README makes it: a multipart mail whose second part is the message, signed by
	 * DelegateSigner into a PDF.
	 */
	private File acta(File folder, String name, String subject) throws Exception {
		// Each acta gets its own work folder, so the mensaje.eml and acta.pdf of the two actas
		// never overwrite each other.
		File work = tmp.newFolder();
		// A null invoice name gives a mail with only its text and PDF parts. The subject is set
		// afterwards so each acta can be matched to its resent message.
		File message = SmallMainsTest.mailWithInvoice(new File(work, "mensaje.eml"), null);
		MimeMessage original = new MimeMessage(null, FileUtils.openInputStream(message));
		original.setSubject(subject);
		SmallMainsTest.write(original, message);
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Acta de entrega");
		multipart.addBodyPart(text);
		MimeBodyPart attached = new MimeBodyPart();
		attached.attachFile(message);
		multipart.addBodyPart(attached);
		// A null session is enough to build the message and write it to a file.
		MimeMessage actaMail = new MimeMessage((Session) null);
		actaMail.setContent(multipart);
		File actaFile = SmallMainsTest.write(actaMail, new File(work, "acta.pdf"));
		// DelegateSigner writes acta_signed.pdf next to acta.pdf in the work folder. It is copied
		// out under the given name, so the actas folder holds only signed results.
		new DelegateSigner(CryptoServiceProvider.getCertificateStoreService(StandInServers.KEY_STORE_PASSWORD, StandInServers.KEY_STORE)
				.getPrivateKeyCertificateChains()[0], null, new File[] {actaFile}, "lic1").processInvoices();
		File result = new File(folder, name + ".pdf");
		FileUtils.copyFile(new File(work, "acta_signed.pdf"), result);
		return result;
	}

	private File folderWithActas() throws Exception {
		File actas = tmp.newFolder("actas");
		acta(actas, "uno", "Primero");
		acta(actas, "dos", "Segundo");
		// roto.pdf is a valid PDF with one paragraph and no attached message, so Resender must
		// write an extraction error for it.
		Document document = new Document();
		FileOutputStream fOut = new FileOutputStream(new File(actas, "roto.pdf"));
		PdfWriter.getInstance(document, fOut);
		document.open();
		document.add(new Paragraph("Sin adjunto"));
		document.close();
		IOUtils.closeQuietly(fOut);
		return actas;
	}

	@Test
	public void publishesTheMessageOfEachActaAgain() throws Exception {
		File actas = folderWithActas();

		// The child runs in tmp's root, so the relative argument actas names the folder just made.
		// Exit code 0 is expected even though one acta fails.
		assertEquals(0, TestSupport.run(tmp.getRoot(), TestSupport.ENOTIF, Resender.class.getName(), "actas", "lic1"));

		// The status holds the id wrapped in OK tags. Removing the tags leaves the key under which
		// StandInServers stored the resent message.
		String id = read(new File(actas, "uno_resend_status.xml")).replaceAll("</?OK>", "");
		assertEquals("Primero", StandInServers.getMessages().get(id).getSubject());
		id = read(new File(actas, "dos_resend_status.xml")).replaceAll("</?OK>", "");
		assertEquals("Segundo", StandInServers.getMessages().get(id).getSubject());
		assertTrue(read(new File(actas, "roto_resend_status.xml")).startsWith("<ERROR><DESCRIPTION>Error extrayendo mensaje del acta</DESCRIPTION>"));
	}

	@Test
	public void withNoServerEachActaIsReportedAndTheProgramEnds() throws Exception {
		File actas = folderWithActas();
		File hosts = tmp.newFile("hosts");
		// Only this hosts file is passed, without ENOTIF's trust store, and it maps the submit
		// host to 127.0.0.2. The test expects every send to fail.
		FileUtils.writeStringToFile(hosts, "127.0.0.2 www.submit-host.example\n127.0.0.1 localhost\n", "ISO-8859-1");

		// Exit code 0 is still expected: each failure is written to its acta's status instead of
		// ending the program with an error.
		assertEquals(0, TestSupport.run(tmp.getRoot(), Arrays.asList("-Djdk.net.hosts.file=" + hosts.getPath()), Resender.class.getName(), "actas", "lic1"));

		// Only uno and dos are checked here, since roto already fails when its message is
		// extracted.
		for (String name : Arrays.asList("uno", "dos")) {
			assertTrue(read(new File(actas, name + "_resend_status.xml")).startsWith("<ERROR><DESCRIPTION>Error enviando factura</DESCRIPTION><DATA>No hay servidores de eNotificaci"));
		}
	}
}
