/*
 * Runs GeneralSigner in this JVM over a folder and checks the signed files and status files it
 * writes for the mime and facturae signature types. The sign helper makes one PKCS#12 store per
 * test under tmp and signs with its first chain and its password.
 */
package com.telnedor.businesscrypto.signer.legalize;

import static com.telnedor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnedor.TestSupport;
import com.telnedor.businesscrypto.signer.legalize.GeneralSigner.SignatureType;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneralSignerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void sign(File folder, SignatureType type) throws Exception {
		File store = new File(tmp.getRoot(), "firma.p12");
		// The store is made only on the first call in a test, so every folder of that test is
		// signed with the same key.
		if (!store.exists()) {
			TestSupport.makeStore(store, "B00000000", false);
		}
		PrivateKeyCertificateChain privKey = CryptoServiceProvider.getCertificateStoreService("secreto", store.getPath()).getPrivateKeyCertificateChains()[0];
		new GeneralSigner(privKey, "secreto".toCharArray(), folder.getPath(), "lic1", "Tradise", "Firma", "Tradise", "Timestamp", type).processSignature();
	}

	@Test
	public void signsAFolderAsMime() throws Exception {
		File docs = tmp.newFolder("docs");
		FileUtils.writeStringToFile(new File(docs, "nota.txt"), "Nota", "UTF-8");
		TestSupport.copyResource("facturae30.xml", docs);

		sign(docs, SignatureType.mime);

		assertTrue(new File(docs, "nota.slc").exists());
		assertTrue(new File(docs, "facturae30.slc").exists());
		// Each signed file gets a name_status.xml holding <OK>--</OK>. In mime mode the XML
		// invoice is signed like any other file, to name.slc.
		assertEquals("<OK>--</OK>", read(new File(docs, "nota_status.xml")));
		assertEquals("<OK>--</OK>", read(new File(docs, "facturae30_status.xml")));
	}

	@Test
	public void signsAFolderAsFacturaeAndReportsAFileThatIsNoXml() throws Exception {
		// Two folders made alike, a.xml then b.xml, with the invoice in a.xml in one and in b.xml in
		// the other: in one of them the file that is no XML is listed first, whatever the listing order
		String[][] folders = {{"a", "b", "30"}, {"b", "a", "31"}};
		for (String[] folder : folders) {
			File docs = tmp.newFolder("docs" + folder[2]);
			FileUtils.writeStringToFile(new File(docs, "a.xml"), "Nota", "UTF-8");
			FileUtils.writeStringToFile(new File(docs, "b.xml"), "Nota", "UTF-8");
			// The Facturae resource overwrites one of the two Nota files, so the other stays as
			// plain text under a .xml name.
			FileUtils.copyURLToFile(getClass().getResource("/facturae" + folder[2] + ".xml"), new File(docs, folder[0] + ".xml"));

			sign(docs, SignatureType.facturae);

			// The resource's invoice number carries its version, F-30 or F-31, which shows that
			// the invoice file was the one signed.
			assertTrue(read(new File(docs, folder[0] + ".slx")).contains("<InvoiceNumber>F-" + folder[2] + "</InvoiceNumber>"));
			assertEquals("<OK>--</OK>", read(new File(docs, folder[0] + "_status.xml")));
			assertFalse(new File(docs, folder[1] + ".slx").exists());
			// The file that is not XML gets no .slx and an error status that names it.
			assertTrue(read(new File(docs, folder[1] + "_status.xml")).startsWith("<ERROR><DESCRIPTION>No se ha podido preparar firma para " + folder[1] + ".xml</DESCRIPTION>"));
		}
	}
}
