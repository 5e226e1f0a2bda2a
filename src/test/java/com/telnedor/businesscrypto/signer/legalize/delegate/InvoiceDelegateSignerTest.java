/*
 * Checks that InvoiceDelegateSigner, given a folder or a list of invoice files, a user and a
 * second name, writes its results as files beside each invoice. The first test signs two invoices
 * with processInvoices(true). It reads back each .slx file and compares it element by element with
 * the written invoice. It then checks the _status.xml, _signature_info.xml and suscription.xml
 * files, and reruns one file with processInvoices(false). The second test checks the ERROR status
 * files written for a file that is not an invoice and for an empty user name.
 */
package com.telnedor.businesscrypto.signer.legalize.delegate;

import static com.telnedor.TestSupport.copyResource;
import static com.telnedor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnedor.xml.XMLUtils;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.data.DOMContent;
import com.tradise.crypto.signature.data.SignedData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

import standin.StandInServers;

public class InvoiceDelegateSignerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		// Runs once, before either test, so both tests use the same started servers.
		StandInServers.start();
	}

	@Test
	public void signsTheInvoicesThroughTheDelegateServer() throws Exception {
		// A new folder under the rule's temporary root for each test, so both tests can use the
		// name "facturas".
		File docs = tmp.newFolder("facturas");
		copyResource("facturae30.xml", docs);
		copyResource("facturae31.xml", docs);

		new InvoiceDelegateSigner(docs.getPath(), "lic1", "Tradise").processInvoices(true);

		for (String name : new String[] {"facturae30", "facturae31"}) {
			FileInputStream fIn = new FileInputStream(new File(docs, name + ".slx"));
			SignedData signedData;
			try {
				signedData = new SignatureService().readSignedData(fIn, "XMLDSig");
			} finally {
				IOUtils.closeQuietly(fIn);
			}
			// What is signed is the invoice as it was written, element by element, then its signature
			NodeList written = XMLUtils.readDOMDocument(new ByteArrayInputStream(read(new File(docs, name + ".xml")).getBytes("UTF-8"))).getElementsByTagName("*");
			// getElementsByTagName("*") lists every element below the document in document order,
			// so the i-th entries of both lists line up while the documents match.
			NodeList signed = ((DOMContent) signedData.getSignedContent()).getDocument().getElementsByTagName("*");
			// Index 0 is the root element. The signature lies inside it, so the root's text would
			// differ by the signature's text; starting at 1 skips that.
			for (int i = 1; i < written.getLength(); i++) {
				assertEquals(written.item(i).getNodeName(), signed.item(i).getNodeName());
				// Whitespace is removed before comparing, so only indentation differs: "<a>\n
				// 1</a>" and "<a>1</a>" both give "1".
				assertEquals(written.item(i).getTextContent().replaceAll("\\s", ""), signed.item(i).getTextContent().replaceAll("\\s", ""));
			}
			// With N written elements, indexes 0 to N-1 matched above, so item N is the first
			// element after the invoice's last one. getLocalName ignores any prefix such as ds:.
			assertEquals("Signature", signed.item(written.getLength()).getLocalName());
			// The status holds exactly 36 characters of lowercase hex digits and hyphens, the
			// length of a UUID's text form (8-4-4-4-12).
			assertTrue(read(new File(docs, name + "_status.xml")).matches("<OK>[-0-9a-f]{36}</OK>"));
			// The hash file must hold the lowercase hex of the first signature's content digest,
			// with nothing around the SIGNATURE_INFO element.
			assertEquals("<SIGNATURE_INFO><HASH>" + new String(Hex.encode(signedData.getSignatures()[0].getContentDigest())) + "</HASH></SIGNATURE_INFO>",
					read(new File(docs, name + "_signature_info.xml")));
		}
		// One file for the whole folder, whose NAME element starts with the user given to the
		// signer.
		assertTrue(read(new File(docs, "suscription.xml")).startsWith("<SUSCRIPTION><NAME>lic1</NAME>"));

		// Rerunning a single file with false overwrites its status with "<OK>--</OK>" instead of
		// an id.
		new InvoiceDelegateSigner(new File[] {new File(docs, "facturae30.xml")}, "lic1", "Tradise").processInvoices(false);
		assertEquals("<OK>--</OK>", read(new File(docs, "facturae30_status.xml")));
	}

	@Test
	public void reportsAFileThatIsNoInvoiceAndAnUnknownUser() throws Exception {
		File docs = tmp.newFolder("facturas");
		File invoice = copyResource("facturae30.xml", docs);
		File note = new File(docs, "nota.txt");
		FileUtils.writeStringToFile(note, "no es una factura", "UTF-8");

		new InvoiceDelegateSigner(new File[] {note}, "lic1", "Tradise").processInvoices(true);
		new InvoiceDelegateSigner(new File[] {invoice}, "", "Tradise").processInvoices(true);

		// The status file takes the input's name without its extension: nota.txt gives
		// nota_status.xml.
		assertTrue(read(new File(docs, "nota_status.xml")).startsWith("<ERROR><DESCRIPTION>Error procesando factura nota.txt</DESCRIPTION>"));
		// The accented letter stands in the file as the character reference &#225;, and the
		// comparison is against that text as written.
		assertTrue(read(new File(docs, "facturae30_status.xml")).startsWith("<ERROR><DESCRIPTION>No est&#225; autorizado a utilizar el servicio.</DESCRIPTION>"));
	}
}
