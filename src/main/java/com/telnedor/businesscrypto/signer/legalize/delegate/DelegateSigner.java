/*
 * Signs a batch of files with a private key and writes each signed result next to its source, plus
 * a timestamp subscription summary. The batch is either a single file or every entry of a folder.
 * main reads options from the command line or from a config file, gets the key from an enrollment
 * certificate store or from a local key lookup, then builds a DelegateSigner and calls
 * processInvoices. sign() turns each file into signing content: XML invoices in Facturae 3.0 or
 * 3.1 are rewritten to name a third-party issuer and become DOM content, and anything else becomes
 * MIME content. Contents go to the multi-signer in size-limited batches, and its per-index
 * callbacks, completed and error, look up the source file in filesSigned, so that array must hold
 * the current batch before each multiSigner.sign call.
 */
package com.telnedor.businesscrypto.signer.legalize.delegate;

import com.telnedor.business.InvoiceService;
import com.telnedor.business.InvoiceServiceFactory;
import com.telnedor.business.data.Invoice;
import com.telnedor.business.exception.InvalidInvoiceException;
import com.telnedor.business.formats.facturae30.AddressType;
import com.telnedor.business.formats.facturae30.Facturae;
import com.telnedor.business.formats.facturae30.InvoiceIssuerTypeType;
import com.telnedor.business.formats.facturae30.LegalEntityType;
import com.telnedor.business.formats.facturae30.PaisType;
import com.telnedor.business.formats.facturae30.PersonTypeCodeType;
import com.telnedor.business.formats.facturae30.ResidenceTypeCodeType;
import com.telnedor.business.formats.facturae30.TaxIdentificationType;
import com.telnedor.business.formats.facturae30.ThirdPartyType;
import com.telnedor.business.formats.facturae31.CountryType;
import com.telnedor.businesscrypto.common.CryptoUtils;
import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.common.ParamsReader;
import com.telnedor.businesscrypto.common.ui.ProgressDialog;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.CertificateStoreService;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.DOMContentService;
import com.tradise.crypto.signature.content.MIMEContentService;
import com.tradise.crypto.signature.content.data.Content;
import com.tradise.crypto.signature.content.data.DOMContent;
import com.tradise.crypto.signature.data.SignedData;
import com.tradise.crypto.signature.timestamp.data.TimestampSuscriptionInfo;
import com.tradise.crypto.signature.utils.SignatureUtils;
import com.tradise.crypto.signature.utils.multisigner.MultiSigner;
import com.tradise.crypto.signature.utils.multisigner.SignedListener;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;

/**
 * Registered as the multi-signer's SignedListener, so the signer reports results back through
 * completed and error, each with an index into the batch just passed to sign.
 */
public class DelegateSigner
        implements SignedListener {

    String fileToSign;
    String username;
    /**
     * Files to process, in the order sign() reads them; replaced by the String constructor after
     * the main constructor runs.
     */
    File[] filesToSign;
    MultiSigner multiSigner;
    /**
     * Files of the batch currently being signed, in the same order as the contents array given to
     * multiSigner.sign, so a callback index i maps to filesSigned[i].
     */
    File[] filesSigned;
    char[] password;

    /**
     * Builds the multi-signer from a signature service and a timestamp service, initializes it
     * with the key and password, and registers this instance as listener before any sign() call
     * can happen.
     */
    public DelegateSigner(PrivateKeyCertificateChain privKey, char[] password, File[] filesToSign, String username) throws Exception {
        this.filesToSign = filesToSign;
        this.username = username;
        this.password = password;
        multiSigner = SignatureUtils.getMultiSigner(CryptoServiceProvider.getSignatureService("Tradise", "Firma Delegada v. 2.0"), CryptoServiceProvider.getTimestampService("Tradise", "Timestamp Service Digitalizacion"));
        // The username is passed both as the timestamp account name and, converted to chars, as
        // its credential; the subscription query in sign() does the same.
        multiSigner.initialize(privKey, password, username, username.toCharArray());
        multiSigner.setSignedListener(this);
    }

    /**
     * Starts from an empty file list and then fills filesToSign. A directory contributes its
     * direct entries from listFiles, which may include subdirectories; any other path is signed as
     * a single file.
     */
    public DelegateSigner(PrivateKeyCertificateChain privKey, char[] password, String fileToSign, String username) throws Exception {
        this(privKey, password, new File[0], username);
        File baseFile = new File(fileToSign);

        if (baseFile.isDirectory()) {
            filesToSign = baseFile.listFiles();
        } else {
            filesToSign = new File[1];
            filesToSign[0] = baseFile;
        }
    } // Constructor

    /**
     * Writes one signed result, choosing the output by content kind and extension. The base name
     * drops the last four characters, so "fac.xml" as DOM content gives "fac.slx", "doc.pdf" gives
     * "doc_signed.pdf", and "img.tif" gives "img.slc".
     */
    public void completed(int i, SignedData signedData) {
        FileOutputStream fOut = null;
        try {
            // This service, obtained with empty names, is used here only to serialize signed data
            // to the output stream.
            SignatureService signService = CryptoServiceProvider.getSignatureService("", "");
            System.out.println(i + " Format:" + signedData.getSignatureFormatName());
            System.out.println(i + " Format:" + signedData.getEnvelopeFormatName());
            System.out.println("  Class:" + signedData.getSignedContent().getClass());

            // Save in a file
            if (signedData.getSignedContent() instanceof DOMContent) {
                File signatureFile = new File(filesSigned[i].getParent(), filesSigned[i].getName().substring(0, filesSigned[i].getName().length() - 4) + ".slx");
                fOut = new FileOutputStream(signatureFile);
                signService.saveSignedData(signedData, fOut);
                fOut.close();
            } else // PDF CASE
            if (filesSigned[i].getName().toLowerCase().endsWith(".pdf")) {
                File signatureFile = new File(filesSigned[i].getParent(), filesSigned[i].getName().substring(0, filesSigned[i].getName().length() - 4) + "_signed.pdf");
                fOut = new FileOutputStream(signatureFile);
                CryptoServiceProvider.getSignedDataToPDFService("es").convertToPDF(signedData, "original_firmado.slc", fOut);
                fOut.close();
            } else {
                File signatureFile = new File(filesSigned[i].getParent(), filesSigned[i].getName().substring(0, filesSigned[i].getName().length() - 4) + ".slc");
                fOut = new FileOutputStream(signatureFile);
                signService.saveSignedData(signedData, fOut);
                fOut.close();
            }

            // Success and failure are reported per source file through ErrorCode; a write failure
            // uses status code 1, and the finally block closes the stream if an exception left it
            // open.
            ErrorCode.writeOkStatusMessage("--", filesSigned[i]);
        } catch (Exception ex) {
            ErrorCode.writeErrorStatusMessage("Error de escritura al almacenar la factura firmada.", filesSigned[i], ex, 1);
        } finally {
            IOUtils.closeQuietly(fOut);
        }
    }

    /**
     * Returns a fixed string that main places between two other fixed strings to build the
     * certificate store key.
     */
    public static String getData() {
        return "<STORE_KEY_PART2>";
    }


    /**
     * Called by the multi-signer when signing the content at index i fails; the failure is
     * reported against that file with status code 1.
     */
    public void error(int i) {
        ErrorCode.writeErrorStatusMessage("Error de legalizaci\u00f3n", filesSigned[i], "Se ha producido un error al realizar la firma electr\u00f3nica", 1);
    }

    // Escapes the XML special characters of a text written into the subscription file
    private static String escapeXml(String text) {
        // The ampersand must be replaced first; otherwise the "&" in "&lt;" and "&gt;" would be
        // escaped again. For example "A&B<C" becomes "A&amp;B&lt;C".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads files one by one, builds signing content, and signs in batches. A batch is flushed in
     * the finally block once the summed source size exceeds 5,000,000 bytes, or at the last file
     * even if that file failed. For example, three 3 MB files: after the second the size is 6 MB,
     * so the first two are signed together, and the third is signed alone as the last file.
     */
    public void sign() {
        InvoiceService invoiceService = InvoiceServiceFactory.newService();
        DOMContentService domContentService = CryptoServiceProvider.getDOMContentService();
        MIMEContentService mimeContentService = CryptoServiceProvider.getMIMEContentService();
        List<Content> contentsList = new LinkedList();
        List<File> contentFilesList = new LinkedList();
        long size = 0;
        for (int i = 0; i < filesToSign.length; i++) {
            // One progress step per file read; the final step comes at the end of this method.
            ProgressDialog.increase(1);
            FileInputStream fIn = null;
            try {
                System.out.println("Procesamo:" + filesToSign[i]);
                fIn = new FileInputStream(filesToSign[i]);
                Content content;
                // Only names ending in ".xml" (case-insensitive) are tried as invoices; every
                // other file is signed as MIME content.
                if (filesToSign[i].getName().toLowerCase().endsWith(".xml")) {
                    try {
                        // Factura en formato Facturae
                        Invoice invoice = invoiceService.readInvoice(fIn);
                        // Metemos a la empresa tercera como CesionarioTercero
                        if (invoice.getFormat().equals("Facturae30")) {
                            Facturae facturae = (Facturae) invoice.getUnderlyingJAXBObject();
                            // Marks the invoice as issued by a third party and attaches fixed
                            // third-party identity and address data. The 3.1 branch differs in its
                            // residence code enum and in a tax number that carries an "ES" prefix.
                            facturae.getFileHeader().setInvoiceIssuerType(InvoiceIssuerTypeType.Tercero);
                            ThirdPartyType thirdParty = new ThirdPartyType();
                            TaxIdentificationType taxId = new TaxIdentificationType();
                            taxId.setPersonTypeCode(PersonTypeCodeType.Persona_juridica);
                            taxId.setResidenceTypeCode(ResidenceTypeCodeType.R);
                            taxId.setTaxIdentificationNumber("B00000000");
                            thirdParty.setTaxIdentification(taxId);
                            LegalEntityType legalEntity = new LegalEntityType();
                            legalEntity.setCorporateName("EMPRESA EJEMPLO SA");
                            AddressType addressType = new AddressType();
                            addressType.setAddress("CALLE EJEMPLO, 1");
                            addressType.setProvince("PROVINCIA EJEMPLO");
                            addressType.setTown("CIUDAD EJEMPLO");
                            addressType.setPostCode("00000");
                            addressType.setCountryCode(PaisType.Espana);
                            legalEntity.setAddressInSpain(addressType);
                            thirdParty.setLegalEntity(legalEntity);
                            facturae.getFileHeader().setThirdParty(thirdParty);
                        } else if (invoice.getFormat().equals("Facturae31")) {
                            com.telnedor.business.formats.facturae31.Facturae facturae = (com.telnedor.business.formats.facturae31.Facturae) invoice.getUnderlyingJAXBObject();
                            facturae.getFileHeader().setInvoiceIssuerType(com.telnedor.business.formats.facturae31.InvoiceIssuerTypeType.Tercero);
                            com.telnedor.business.formats.facturae31.ThirdPartyType thirdParty = new com.telnedor.business.formats.facturae31.ThirdPartyType();
                            com.telnedor.business.formats.facturae31.TaxIdentificationType taxId = new com.telnedor.business.formats.facturae31.TaxIdentificationType();
                            taxId.setPersonTypeCode(com.telnedor.business.formats.facturae31.PersonTypeCodeType.Persona_juridica);
                            taxId.setResidenceTypeCode(com.telnedor.business.formats.facturae31.ResidenceTypeCodeType.Residente_espana);
                            taxId.setTaxIdentificationNumber("ESB00000000");
                            thirdParty.setTaxIdentification(taxId);
                            com.telnedor.business.formats.facturae31.LegalEntityType legalEntity = new com.telnedor.business.formats.facturae31.LegalEntityType();
                            legalEntity.setCorporateName("EMPRESA EJEMPLO SA");
                            com.telnedor.business.formats.facturae31.AddressType addressType = new com.telnedor.business.formats.facturae31.AddressType();
                            addressType.setAddress("CALLE EJEMPLO, 1");
                            addressType.setProvince("PROVINCIA EJEMPLO");
                            addressType.setTown("CIUDAD EJEMPLO");
                            addressType.setPostCode("00000");
                            addressType.setCountryCode(CountryType.Espana);
                            legalEntity.setAddressInSpain(addressType);
                            thirdParty.setLegalEntity(legalEntity);
                            facturae.getFileHeader().setThirdParty(thirdParty);
                        } else {
                            throw new InvalidInvoiceException();
                        }

                        // The modified invoice is serialized again, so the DOM content that gets
                        // signed reflects the added third party and not the bytes on disk.
                        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                        invoiceService.writeInvoice(invoice, bOut);
                        content = domContentService.buildDOMContent(new ByteArrayInputStream(bOut.toByteArray()));
                    } catch (InvalidInvoiceException invalidEx) {
                        content = mimeContentService.buildMIMEContent(filesToSign[i]);
                    }
                } else {
                    content = mimeContentService.buildMIMEContent(filesToSign[i]);
                }

                // The content and its file are appended together, which keeps the indexes of the
                // two lists, and later of contents and filesSigned, aligned.
                contentsList.add(content);
                contentFilesList.add(filesToSign[i]);
                // The batch size counts the length of the source file, not the rewritten invoice
                // bytes.
                size += filesToSign[i].length();
            } catch (IOException ex) {
                ErrorCode.writeErrorStatusMessage("Error de lectura.", filesToSign[i], "Se ha producido un error al acceder al fichero que contiene la factura electrónica", 1);
            } finally {
                IOUtils.closeQuietly(fIn);
                if (size > 5000000 || i == (filesToSign.length - 1)) {
                    Content[] contents = new Content[contentsList.size()];
                    contentsList.toArray(contents);
                    // filesSigned is replaced by each batch, so callbacks must refer to the batch
                    // whose sign call is running.
                    filesSigned = new File[contents.length];
                    contentFilesList.toArray(filesSigned);

                    System.out.println("Size:"+size);

                    System.out.println(" Antes Firmamos " + contents.length + "(Total:" + Runtime.getRuntime().totalMemory() + ", Free:" + Runtime.getRuntime().freeMemory() + ", Max:" + Runtime.getRuntime().maxMemory() + ")");
                    multiSigner.sign(contents);
                    System.out.println(" Despues Firmamos " + contents.length + "(Total:" + Runtime.getRuntime().totalMemory() + ", Free:" + Runtime.getRuntime().freeMemory() + ", Max:" + Runtime.getRuntime().maxMemory() + ")");
                    // Resetting the counters and lists starts the next batch empty.
                    size = 0;
                    contentsList.clear();
                    contentFilesList.clear();
                }
            }
        }
        FileWriter fOut = null;
        try {
            // Write the timestamp subscription summary next to the signed files
            File suscFile = new File(filesToSign[0].getParent(), "suscription.xml");
            fOut = new FileWriter(suscFile);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Asks the timestamp service for the account's subscription: its name, validity dates
            // and token counts.
            TimestampSuscriptionInfo tsInfo = CryptoServiceProvider.getTimestampService("Tradise", "Timestamp Service Digitalizacion").getSuscriptionInfo(username, username.toCharArray());
            fOut.write("<SUSCRIPTION>");
            fOut.write("<NAME>" + escapeXml(String.valueOf(tsInfo.getName())) + "</NAME>");
            fOut.write("<BEGIN>" + dateFormat.format(tsInfo.getBegin()) + "</BEGIN>");
            // END is optional and is written only when the subscription has an end date; dates use
            // the yyyy-MM-dd pattern.
            if (tsInfo.getEnd() != null) {
                fOut.write("<END>" + dateFormat.format(tsInfo.getEnd()) + "</END>");
            }
            fOut.write("<MAX>" + tsInfo.getMaxTimestampTokens() + "</MAX>");
            fOut.write("<AVAILABLE>" + tsInfo.getAvailableTimestampTokens() + "</AVAILABLE>");
            fOut.write("</SUSCRIPTION>");
            fOut.close();
        } catch (Exception suscriptionEx) {
            suscriptionEx.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fOut);
        }

        ProgressDialog.increase(1);
    }

    /**
     * Sets up progress before signing. With fewer than 3 files the bar is indeterminate; otherwise
     * the maximum is 2n+1, so 4 files give 9.
     */
    public void processInvoices() {
        if (filesToSign.length < 3) {
            ProgressDialog.setIndeterminate();
        } else {
            ProgressDialog.setMaximum((filesToSign.length * 2) + 1);
        }

        // Sign invoices if possible
        sign();
    }

    /**
     * Shows the progress dialog on the Swing event thread. Because it is queued with invokeLater,
     * the calling thread does not wait for the modal dialog and goes straight on to signing.
     */
    public static void startProgressDialog() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                ProgressDialog dlg = ProgressDialog.getInstance();
                dlg.setModal(true);
                dlg.pack();

                //Center the component on the screen
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dlg.getSize();

                //Force size to fit in screen
                if (frameSize.height > screenSize.height) {
                    frameSize.height = screenSize.height;
                }
                if (frameSize.width > screenSize.width) {
                    frameSize.width = screenSize.width;
                }

                // Centers the dialog; for example, a 1920-pixel-wide screen and a 400-pixel-wide
                // dialog give x = (1920 - 400) / 2 = 760.
                dlg.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
                dlg.setVisible(true);
            }
        });

    }

    /**
     * Exit codes: 0 on success, 1 when a key or password is not obtained or found, and 2 for bad
     * parameters, a missing non-UI password, or any unexpected exception.
     */
    public static void main(String[] args) {

        try {

            String[] params = args;
            boolean ui = true;
            char[] externalPassword = null;
            // "password:" is looked for only in the original arguments, so it still applies when
            // the rest of the parameters come from a config file.
            for (int i = 0; i < params.length; i++) {
                if (params[i].startsWith("password:")) {
                    externalPassword = params[i].substring("password:".length()).toCharArray();
                }
            }

            // Check if we come by a config file
            if (args[0].startsWith("config:")) {
                ParamsReader paramsReader = null;
                try {
                    paramsReader = new ParamsReader(args[0]);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.exit(2);
                }

                params = paramsReader.getParams();
            }

            // The store file path is relative to the working directory and is used as the
            // certificate store location in the "delegada" branch.
            File file = new File("jre/bin/appmgmts.dll");
            System.out.println("File:" + file.getAbsolutePath());
            // At least three parameters are required: the target path, params[1] (passed to the
            // constructor as the username), and the signer identifier or "delegada".
            if (params.length < 3) {
                System.out.println("Número de parámetros incorrecto, uso: \n <Carpeta o fichero a firmar> <licencia> <NIF_Firmante | delegada> [ui:<0|1>] [password:<password>]\n o \n config:<Fichero_params> [password:<password>]");
                System.exit(2);
            }

            // Options from index 3 on are read from params, so "ui:0" can come from a config file.
            for (int i = 3; i < params.length; i++) {
                if (params[i].equals("ui:0")) {
                    ui = false;
                }
            }

            PrivateKeyCertificateChain privKey;
            // In "delegada" mode the key is the first chain in the enrollment store, and renewal
            // is requested when the certificate ends within one month.
            if (params[2].equals("delegada")) {
                CryptoServiceProvider.getCipherService();
                CertificateStoreService certStore = new CertificateStoreEnrollmentServerImpl("<STORE_KEY_PART1>" + DelegateSigner.getData() + "<STORE_KEY_PART3>", file.getAbsolutePath());
                privKey = certStore.getPrivateKeyCertificateChains()[0];
                // Check that the key have been renewed
                Date date = privKey.getMainCertificate().getNotAfter();
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 1);
                System.out.println("Current:" + cal.getTime());
                System.out.println("Fin:" + date + " REsult:" + date.compareTo(cal.getTime()));
                // In this mode the key password is a fixed value and overrides any "password:"
                // argument.
                externalPassword = "<KEY_PASSWORD>".toCharArray();
                // A renewed certificate is requested when the certificate's end date is not later
                // than one month from now. If no renewal comes back, the current key is kept.
                if (date.compareTo(cal.getTime()) != 1) {
                    PrivateKeyCertificateChain newPrivKey = certStore.getEnrollmentService().receiveCertificationResponseFromCA(privKey, "<KEY_PASSWORD>");
                    if (newPrivKey != null) {
                        privKey = newPrivKey;
                    }
                }
            } else {
                // With a UI, the user picks the key for params[2] and gives its password, which
                // may be prefilled from "password:"; a null result from either step ends the run
                // with exit code 1.
                if (ui) {
                    privKey = CryptoUtils.getPrivateKey(params[2]);
                    if (privKey == null) {
                        System.exit(1);
                    }

                    externalPassword = CryptoUtils.getPassword(privKey, externalPassword);
                    if (externalPassword == null) {
                        System.exit(1);
                    }
                } else {
                    // Without a UI the key is looked up by params[2], and a "password:" argument
                    // is required, since there is no prompt.
                    privKey = CryptoUtils.findKey(params[2]);
                    if (privKey == null) {
                        System.out.println("No se ha encontrado el certificado con CIF:" + params[2]);
                        System.exit(1);
                    }

                    if (externalPassword == null) {
                        System.out.println("No se ha proporcionado contraseña para activar el certificado");
                        System.exit(2);
                    }

                    // Change password
                    privKey.changePassword(externalPassword, externalPassword);
                }
            }

            // The dialog is started before signing and finished afterwards; processInvoices runs
            // on the main thread in between.
            if (ui) {
                DelegateSigner.startProgressDialog();
            }
            DelegateSigner invDelegate = new DelegateSigner(privKey, externalPassword, params[0], params[1]);
            invDelegate.processInvoices();

            if (ui) {
                ProgressDialog.finish();
            }
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(2);
        }
    } // main
} // class
