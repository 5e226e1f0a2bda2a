/*
 * Signs a single file, or each direct entry of a directory, through a batch MultiSigner and writes
 * each signature next to its source while reporting per-file status through ErrorCode. The
 * constructor builds the signature, timestamp and content services and initializes the signer.
 * processSignature turns each file into content, keeping signableFiles index-aligned with the
 * contents handed to the signer, registers this object as listener, signs and finalizes. The
 * completed and error callbacks map the signer's index back to signableFiles and record the file
 * in completedFiles, which the final sweep uses to flag files that got no callback.
 */
package com.telnedor.businesscrypto.signer.legalize;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.common.logging.LoggingUtils;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.exception.CryptoException;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.DOMContentService;
import com.tradise.crypto.signature.content.MIMEContentService;
import com.tradise.crypto.signature.content.data.Content;
import com.tradise.crypto.signature.content.data.MIMEContent;
import com.tradise.crypto.signature.data.SignedData;
import com.tradise.crypto.signature.timestamp.TimestampService;
import com.tradise.crypto.signature.utils.SignatureUtils;
import com.tradise.crypto.signature.utils.multisigner.MultiSigner;
import com.tradise.crypto.signature.utils.multisigner.SignedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class GeneralSigner implements SignedListener {

    private String pathToSign;

    private MultiSigner multiSigner;

    private MIMEContentService mimeContentService;

    private DOMContentService domContentService;

    private SignatureService signService;

    public enum SignatureType {
        mime, facturae
    };

    /**
     * Defaults to MIME; only the constructor taking a SignatureType changes it.
     */
    private SignatureType signatureType = SignatureType.mime;

    /**
     * Index-aligned with the contents array passed to the signer; both callbacks look files up by
     * that index.
     */
    private List<File> signableFiles = new LinkedList<File>();

    /**
     * Files that received either callback, whether success or error.
     */
    private Set<File> completedFiles = new HashSet<File>();

    public GeneralSigner(PrivateKeyCertificateChain privKey, char[] password, String fileToSign, String licence,
        String appVendor, String appName, String tsPartner, String tsName) throws CryptoException,
        GeneralSecurityException {
        this.pathToSign = fileToSign;
        signService = CryptoServiceProvider.getSignatureService(appVendor, appName);
        TimestampService tsService = CryptoServiceProvider.getTimestampService(tsPartner, tsName);
        multiSigner = SignatureUtils.getMultiSigner(signService, tsService);
        mimeContentService = CryptoServiceProvider.getMIMEContentService();
        domContentService = CryptoServiceProvider.getDOMContentService();

        // The licence string is passed both as text and as a char array.
        multiSigner.initialize(privKey, password, licence, licence.toCharArray());
    }

    public GeneralSigner(PrivateKeyCertificateChain privKey, char[] password, String fileToSign, String licence,
        String appVendor, String appName, String tsPartner, String tsName, SignatureType type) throws CryptoException,
        GeneralSecurityException {
        this(privKey, password, fileToSign, licence, appVendor, appName, tsPartner, tsName);
        // Assigned after the delegated constructor finishes, since the type is only read later,
        // when contents are built.
        this.signatureType = type;

    }

    public void processSignature() {

        List<File> allFilesToSign = getFilesToSign();
        this.signableFiles = new LinkedList<File>();
        List<Content> contents = new LinkedList<Content>();

        for (File file : allFilesToSign) {
            try {
                Content content = getContent(file);
                contents.add(content);
                signableFiles.add(file);
            } catch (Exception e) {
                LoggingUtils.getLogger().log(Level.WARNING, "Could not obtain content to sign from file", e);
                ErrorCode.writeErrorStatusMessage("No se ha podido preparar firma para " + file.getName(), file, e, 1);
                // Left out of the contents handed to the signer and of signableFiles, so the
                // signer's indexes stay those of signableFiles and the file keeps this status.
            }
        }

        // Signing with batch signer
        multiSigner.setSignedListener(this);
        multiSigner.sign(contents.toArray(new Content[] {}));

        // finishUnprocessedFiles runs only after sign and finalize return, so any file not marked
        // by a callback by then is reported as not processed.
        multiSigner.finalize();

        // Check for those files that have not completed due to fatal error
        finishUnprocessedFiles();

    }

    private List<File> getFilesToSign() {
        File baseFile = new File(pathToSign);
        List<File> result = new LinkedList<File>();
        if (baseFile.isDirectory()) {
            // Only direct entries are taken, without recursion; subdirectories are listed as
            // entries too and go through getContent like files.
            result.addAll(Arrays.asList(baseFile.listFiles()));
        } else {
            result.add(baseFile);
        }
        return result;
    }

    private Content getContent(File file) throws IOException {
        // Every type other than mime takes the DOM branch.
        if (signatureType == SignatureType.mime) {
            return mimeContentService.buildMIMEContent(file);
        } else {
            // signature type is facturae
            InputStream fileInput = null;
            try {
                fileInput = new FileInputStream(file);
                return domContentService.buildDOMContent(fileInput);
            } finally {
                // The stream is closed even when building the DOM content throws.
                IOUtils.closeQuietly(fileInput);
            }
        }
    }

    /**
     * Updates status for those files that had fatal errors
     */
    private void finishUnprocessedFiles() {
        for (File initialFile : signableFiles) {
            // For example, with three signable files and callbacks only for indexes 0 and 2, the
            // file at index 1 gets the "Documento no procesado" status.
            if (!completedFiles.contains(initialFile)) {
                ErrorCode.writeErrorStatusMessage("Documento no procesado", initialFile,
                    "Posiblemente, licencia inválida o problemas de conexión", 1);
            }
        }
    }

    // Event of completion of file signature
    public void completed(int index, SignedData signedData) {

        // signableFiles holds the files in the order of the contents handed to the signer.
        File originalFile = signableFiles.get(index);
        // Marked before saving, so a save failure below keeps its own error status instead of also
        // being reported as unprocessed.
        completedFiles.add(originalFile);

        FileOutputStream fOut = null;
        try {
            String filenameWithoutExt = FilenameUtils.getBaseName(originalFile.getName());
            // The extension follows the kind of signed content rather than the signature type:
            // MIME content gives .slc, anything else .slx. For example, invoice.xml signed as
            // facturae is written as invoice.slx in the same directory.
            String extension = signedData.getSignedContent() instanceof MIMEContent ? ".slc" : ".slx";
            File signatureFile = new File(originalFile.getParent(), filenameWithoutExt + extension);
            // An existing signature file with that name is overwritten.
            fOut = new FileOutputStream(signatureFile);
            signService.saveSignedData(signedData, fOut);

            ErrorCode.writeOkStatusMessage("--", originalFile);

        } catch (IOException ex) {
            ErrorCode.writeErrorStatusMessage("Error guardando documento en disco", originalFile, ex, 1);
        } finally {
            IOUtils.closeQuietly(fOut);
        }
    }

    // Error event when signing individual file with batch signer
    public void error(int index) {
        File originalFile = signableFiles.get(index);
        // Recorded as completed so the final sweep does not replace this error status with the
        // unprocessed message.
        completedFiles.add(originalFile);

        ErrorCode.writeErrorStatusMessage("Error legalizando documento", originalFile, "", 1);
    }
}
