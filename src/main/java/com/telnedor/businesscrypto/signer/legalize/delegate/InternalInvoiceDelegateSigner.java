package com.telnedor.businesscrypto.signer.legalize.delegate;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.common.ui.ProgressDialog;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.signature.content.data.Content;
import com.tradise.crypto.signature.content.data.DOMContent;
import com.tradise.crypto.signature.data.SignedData;
import com.tradise.crypto.signature.utils.SignatureUtils;
import com.tradise.crypto.signature.utils.multisigner.MultiSigner;
import com.tradise.crypto.signature.utils.multisigner.SignedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Signs the invoices with a local key instead of the delegate signature service. The results
 * arrive through SignedListener, indexed in filesToSign.
 */
public class InternalInvoiceDelegateSigner extends InvoiceDelegateSigner implements SignedListener {

	MultiSigner multiSigner;
	String type;

	/**
	 * @param type "XMLDSig" signs the files as XML documents; anything else as MIME.
	 */
	public InternalInvoiceDelegateSigner(PrivateKeyCertificateChain privKey, String fileToSign, String username, String tsPartner, String type) throws Exception {
		super(fileToSign, username, tsPartner);
		this.type = type;
		multiSigner = SignatureUtils.getMultiSigner(CryptoServiceProvider.getSignatureService("", ""), CryptoServiceProvider.getTimestampService(tsPartner, "Timestamp Service eFactura"));
		// The key is unlocked by its store's password
		multiSigner.initialize(privKey, null, username, username.toCharArray());
		multiSigner.setSignedListener(this);
	}

	/**
	 * Signs filesToSign, or the files of fileToSign when unset. A file that cannot be read gets
	 * its error status and is left out of filesToSign, so the callbacks' indexes stay right.
	 */
	public void sign() {
		if (filesToSign == null) {
			filesToSign = getInvoiceFiles();
		}
		List<Content> contents = new LinkedList<Content>();
		List<File> signableFiles = new LinkedList<File>();
		for (int i = 0; i < filesToSign.length; i++) {
			ProgressDialog.increase(1);
			FileInputStream fIn = null;
			try {
				if ("XMLDSig".equals(type)) {
					fIn = new FileInputStream(filesToSign[i]);
					contents.add(CryptoServiceProvider.getDOMContentService().buildDOMContent(fIn));
				} else {
					contents.add(CryptoServiceProvider.getMIMEContentService().buildMIMEContent(filesToSign[i]));
				}
				signableFiles.add(filesToSign[i]);
			} catch (IOException ex) {
				ErrorCode.writeErrorStatusMessage("Error de lectura.", filesToSign[i], ex, 1);
			} finally {
				IOUtils.closeQuietly(fIn);
			}
		}
		filesToSign = signableFiles.toArray(new File[signableFiles.size()]);
		multiSigner.sign(contents.toArray(new Content[contents.size()]));
		ProgressDialog.increase(1);
		finishBlockSignatures();
	}

	/**
	 * Called once every file of a sign call has its result.
	 */
	protected void finishBlockSignatures() {
	}

	public void completed(int i, SignedData signedData) {
		FileOutputStream fOut = null;
		try {
			String extension = signedData.getSignedContent() instanceof DOMContent ? ".slx" : ".slc";
			fOut = new FileOutputStream(new File(filesToSign[i].getParent(), FilenameUtils.removeExtension(filesToSign[i].getName()) + extension));
			CryptoServiceProvider.getSignatureService("", "").saveSignedData(signedData, fOut);
			ErrorCode.writeOkStatusMessage("--", filesToSign[i]);
		} catch (IOException ex) {
			ErrorCode.writeErrorStatusMessage("Error de escritura al almacenar la factura firmada.", filesToSign[i], ex, 1);
		} finally {
			IOUtils.closeQuietly(fOut);
		}
	}

	public void error(int i) {
		ErrorCode.writeErrorStatusMessage("Error de legalizaci\u00f3n", filesToSign[i], "Se ha producido un error al realizar la firma electr\u00f3nica", 1);
	}
}
