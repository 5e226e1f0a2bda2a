/*
 * Runs Sender in this JVM over a folder of mail files and checks the status file written for each
 * one. It then runs CheckNotifCert in a child JVM with the ids those sends returned, and checks
 * its exit code. StandInServers is started once before the class, so the sends have a server to
 * reach.
 */
package com.telnedor.businesscrypto.sender;

import static com.telnedor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnedor.TestSupport;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServers;

public class SenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		StandInServers.start();
	}

	private static String idIn(File status) throws Exception {
		String text = read(status);
		// Fails with the file's text unless it is exactly an OK tag around 36 characters of hex
		// digits and dashes.
		assertTrue(text, text.matches("<OK>[-0-9a-f]{36}</OK>"));
		// Cuts the 4 characters of the opening tag and the 5 of the closing one. For a
		// 45-character status this keeps characters 4 to 39, the id.
		return text.substring(4, text.length() - 5);
	}

	@Test
	public void sendsEachMailAndWritesItsStatus() throws Exception {
		File mails = tmp.newFolder("correo");
		SmallMainsTest.mailWithInvoice(new File(mails, "uno.eml"), "factura.xml");
		SmallMainsTest.mailWithInvoice(new File(mails, "dos.eml"), null);
		// A mail with no To header. Sender must write an error status for it and still send the
		// others.
		FileUtils.writeStringToFile(new File(mails, "tres.eml"), "Subject: Sin destinatario\r\n\r\nHola\r\n", "ISO-8859-1");

		new Sender(mails, "lic1").sendFiles();

		assertTrue(StandInServers.getMessages().get(idIn(new File(mails, "uno_status.xml"))).getSubject().equals("Factura"));
		assertTrue(StandInServers.getMessages().containsKey(idIn(new File(mails, "dos_status.xml"))));
		String error = read(new File(mails, "tres_status.xml"));
		assertTrue(error.startsWith("<ERROR><DESCRIPTION>Error procesando envio tres.eml</DESCRIPTION>"));
		assertTrue(error.contains("EnotifException: El mensaje no tiene destinatario"));
	}

	@Test
	public void checkNotifCertTellsTheActaState() throws Exception {
		File mails = tmp.newFolder("correo");
		SmallMainsTest.mailWithInvoice(new File(mails, "bien.eml"), null);
		// The recipient here has no domain. The send still returns an id, as idIn below requires,
		// but CheckNotifCert must end with 254 for it.
		FileUtils.writeStringToFile(new File(mails, "mal.eml"), "To: cliente\r\nSubject: Sin dominio\r\n\r\nHola\r\n", "ISO-8859-1");
		new Sender(mails, "lic1").sendFiles();
		String main = CheckNotifCert.class.getName();

		assertEquals(0, TestSupport.run(tmp.getRoot(), TestSupport.ENOTIF, main, idIn(new File(mails, "bien_status.xml")), "1"));
		assertEquals(254, TestSupport.run(tmp.getRoot(), TestSupport.ENOTIF, main, idIn(new File(mails, "mal_status.xml")), "1"));
		// An id that StandInServers never issued must give exit code 255.
		assertEquals(255, TestSupport.run(tmp.getRoot(), TestSupport.ENOTIF, main, "desconocida", "1"));
	}
}
