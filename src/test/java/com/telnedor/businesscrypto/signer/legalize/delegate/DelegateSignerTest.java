/*
 * Checks DelegateSigner as a main run in a child JVM with its command-line arguments, and in this
 * JVM through processInvoices. Most tests use a folder with two Facturae invoices, a PDF and a
 * text note. Signatures are read back with SignatureService to see what was signed: Facturae files
 * give .slx with DOM content, other files give .slc with MIME content, and the PDF gives a
 * _signed.pdf copy. Key stores come from TestSupport, either in the child's home for lookup by NIF
 * or as a JKS at jre/bin/appmgmts.dll for delegated mode.
 */
package com.telnedor.businesscrypto.signer.legalize.delegate;

import static com.telnedor.TestSupport.copyResource;
import static com.telnedor.TestSupport.read;
import static com.telnedor.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnedor.TestSupport;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.data.DOMContent;
import com.tradise.crypto.signature.content.data.MIMEContent;
import com.tradise.crypto.signature.data.SignedData;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class DelegateSignerTest {

	private static final String MAIN = DelegateSigner.class.getName();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folderToSign() throws Exception {
		File docs = tmp.newFolder("docs");
		copyResource("facturae30.xml", docs);
		copyResource("facturae31.xml", docs);
		// The PDF only holds a short text under a .pdf name.
		FileUtils.writeStringToFile(new File(docs, "contrato.pdf"), "%PDF-1.4 contrato", "ISO-8859-1");
		FileUtils.writeStringToFile(new File(docs, "nota.txt"), "Texto de la nota", "UTF-8");
		return docs;
	}

	private static SignedData readSignature(File file) throws Exception {
		FileInputStream fIn = new FileInputStream(file);
		try {
			return new SignatureService().readSignedData(fIn);
		} finally {
			IOUtils.closeQuietly(fIn);
		}
	}

	private static String text(Document doc, String tag) {
		// Returns the text of the first element with the tag, and throws NullPointerException if
		// the document has none.
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void signsEveryFileOfAFolderWithTheCertificateOfTheNif() throws Exception {
		File docs = folderToSign();
		// home/firma.p12 lands in the user.home that run gives the child, where the signer looks
		// up the certificate of the NIF.
		TestSupport.makeStore(new File(tmp.getRoot(), "home/firma.p12"), "B00000000", false);

		// Exit code 0 is expected when the store for the NIF opens with the given password.
		assertEquals(0, run(tmp.getRoot(), Collections.<String>emptyList(), MAIN, "docs", "lic1", "B00000000", "ui:0", "password:secreto"));

		for (String version : Arrays.asList("30", "31")) {
			Document invoice = ((DOMContent) readSignature(new File(docs, "facturae" + version + ".slx")).getSignedContent()).getDocument();
			// Both signed invoices must hold these values. The batch identifier is A12345678
			// followed by the invoice number, so A12345678F-30 for facturae30.
			assertEquals("TE", text(invoice, "InvoiceIssuerType"));
			assertEquals("EMPRESA EJEMPLO SA", text(invoice, "CorporateName"));
			assertEquals("ESP", text(invoice, "CountryCode"));
			assertEquals("A12345678F-" + version, text(invoice, "BatchIdentifier"));
			assertEquals("F-" + version, text(invoice, "InvoiceNumber"));
		}
		// Only the 3.1 invoice is checked for a tax id made of ES and the NIF of the signing
		// certificate.
		assertEquals("ESB00000000", text(((DOMContent) readSignature(new File(docs, "facturae31.slx")).getSignedContent()).getDocument(), "TaxIdentificationNumber"));
		MIMEContent note = (MIMEContent) readSignature(new File(docs, "nota.slc")).getSignedContent();
		assertEquals("Texto de la nota", IOUtils.toString(note.getBodyParts()[0].getInputStream(), "UTF-8"));
		// The PDF gets no .slc. Its signed copy must contain the name original_firmado.slc.
		assertTrue(read(new File(docs, "contrato_signed.pdf")).contains("original_firmado.slc"));
		for (String name : Arrays.asList("facturae30", "facturae31", "contrato", "nota")) {
			assertEquals("<OK>--</OK>", read(new File(docs, name + "_status.xml")));
		}
		// A suscription.xml naming lic1 is also written in the folder.
		assertTrue(read(new File(docs, "suscription.xml")).startsWith("<SUSCRIPTION><NAME>lic1</NAME>"));
	}

	@Test
	public void aWrongPasswordOrAnUnknownNifSignsNothing() throws Exception {
		File docs = folderToSign();
		TestSupport.makeStore(new File(tmp.getRoot(), "home/firma.p12"), "B00000000", false);

		// A wrong password must end with 2 and an unknown NIF with 1. The checks below show that
		// neither run writes a signed file or a status file.
		assertEquals(2, run(tmp.getRoot(), Collections.<String>emptyList(), MAIN, "docs", "lic1", "B00000000", "ui:0", "password:otra"));
		assertEquals(1, run(tmp.getRoot(), Collections.<String>emptyList(), MAIN, "docs", "lic1", "B99999999", "ui:0", "password:secreto"));
		assertFalse(new File(docs, "facturae30.slx").exists());
		assertFalse(new File(docs, "nota_status.xml").exists());
	}

	@Test
	public void aConfigFileGivesTheParameters() throws Exception {
		File docs = folderToSign();
		TestSupport.makeStore(new File(tmp.getRoot(), "home/firma.p12"), "B00000000", false);
		// The config lines hold the path of nota.txt, an empty line, lic1, the NIF and ui:0. The
		// password still comes as an argument.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "params.txt"), "docs/nota.txt\n\nlic1\nB00000000\nui:0\n", "UTF-8");

		assertEquals(0, run(tmp.getRoot(), Collections.<String>emptyList(), MAIN, "config:params.txt", "password:secreto"));
		assertEquals("<OK>--</OK>", read(new File(docs, "nota_status.xml")));
		// Only nota.txt is named in the config, so the invoices stay unsigned.
		assertFalse(new File(docs, "facturae30.slx").exists());
	}

	@Test
	public void delegatedModeSignsWithTheEnrollmentStore() throws Exception {
		File docs = folderToSign();
		// A JKS store with subject CN=DELEGADO at jre/bin/appmgmts.dll under the run directory,
		// with its own store and key passwords.
		TestSupport.keytool(new File(tmp.getRoot(), "jre/bin/appmgmts.dll"), "CN=DELEGADO, C=ES", Arrays.asList("-storetype", "JKS",
				"-storepass", "<STORE_KEY_PART1><STORE_KEY_PART2><STORE_KEY_PART3>", "-keypass", "<KEY_PASSWORD>"));

		// The third argument is delegada and no password is given. The signer must then sign with
		// the store above.
		assertEquals(0, run(tmp.getRoot(), Collections.<String>emptyList(), MAIN, "docs/nota.txt", "lic1", "delegada", "ui:0"));
		CMSSignedData cms = new CMSSignedData(FileUtils.readFileToByteArray(new File(docs, "nota.slc")));
		// The first certificate in the CMS is taken as the signer's, and its subject must be the
		// DELEGADO one.
		X509CertificateHolder signer = (X509CertificateHolder) cms.getCertificates().getMatches(null).iterator().next();
		assertTrue(signer.getSubject().toString().contains("CN=DELEGADO"));
	}

	@Test
	public void anXmlThatIsNoFacturaeIsSignedAsMimeAndEveryBatchKeepsItsFiles() throws Exception {
		File docs = tmp.newFolder("docs");
		copyResource("facturae30.xml", docs);
		FileUtils.writeStringToFile(new File(docs, "otro.xml"), "<pedido>1</pedido>", "UTF-8");
		// grande.txt holds 5,000,001 bytes of the letter a.
		byte[] big = new byte[5000001];
		Arrays.fill(big, (byte) 'a');
		FileUtils.writeByteArrayToFile(new File(docs, "grande.txt"), big);
		File store = TestSupport.makeStore(new File(tmp.getRoot(), "firma.p12"), "B00000000", false);
		PrivateKeyCertificateChain privKey = CryptoServiceProvider.getCertificateStoreService("secreto", store.getPath()).getPrivateKeyCertificateChains()[0];
		// Files are passed in this order: the large text first and the Facturae invoice last.
		File[] files = new File[] {new File(docs, "grande.txt"), new File(docs, "otro.xml"), new File(docs, "facturae30.xml")};

		// Built from a private key chain and its password instead of a NIF, and run in this JVM.
		DelegateSigner signer = new DelegateSigner(privKey, "secreto".toCharArray(), files, "lic1");
		signer.processInvoices();

		assertTrue(readSignature(new File(docs, "grande.slc")).getSignedContent() instanceof MIMEContent);
		// otro.xml is well-formed XML but not Facturae, so it is signed as MIME to .slc and no
		// .slx is made.
		assertTrue(readSignature(new File(docs, "otro.slc")).getSignedContent() instanceof MIMEContent);
		assertTrue(readSignature(new File(docs, "facturae30.slx")).getSignedContent() instanceof DOMContent);
		assertFalse(new File(docs, "otro.slx").exists());
		for (String name : Arrays.asList("grande", "otro", "facturae30")) {
			assertEquals("<OK>--</OK>", read(new File(docs, name + "_status.xml")));
		}
	}
}
