/*
 * Extracts invoice XML from email files, signs it, embeds each signature back into its email and
 * queues the result for publication through repository threads. The constructor loads the
 * repositories with this object as their listener and starts each on a named thread. process
 * extracts one XML file per .eml and remembers the name returned for it, then hands those XML
 * files to the inherited sign. The completed callback writes each signature to an .slx file,
 * embeds it into the matching .eml and queues the message. process then waits, reports leftovers
 * as errors and stops the repositories.
 */
package com.telnedor.businesscrypto.sender;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.common.ParamsReader;
import com.telnedor.businesscrypto.common.ui.ProgressDialog;
import com.telnedor.businesscrypto.sender.enotifrep.PublisherListener;
import com.telnedor.businesscrypto.sender.enotifrep.Repository;
import com.telnedor.businesscrypto.sender.enotifrep.RepositoryLoader;
import com.telnedor.businesscrypto.signer.legalize.delegate.InternalInvoiceDelegateSigner;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.CertificateStoreService;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.data.SignedData;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class SignerAndSender extends InternalInvoiceDelegateSigner implements PublisherListener{

	/**
	 * One embedder is shared by every completed call to build the outgoing messages.
	 */
	FacturaeEmbedder factEmbedder = new FacturaeEmbedder();
		
	/**
	 * Maps each extracted XML file to the name that extractFacturae returned for it; its keys
	 * become filesToSign, and completed reads the name back to name the attachment.
	 */
	Map<File, String> facturaeFiles;
	
	Repository[] repositories;
	
	/**
	 * Holds two-element Object arrays, with the email file first and the MimeMessage second, in a
	 * synchronized list so more than one thread can use it.
	 */
	List messagesToPublish;
	
	int repositoriesNotAvailable;
	
	public SignerAndSender(PrivateKeyCertificateChain privKey, String fileToSign, String username, String tsPartner, String type)
	throws Exception{
		super(privKey, fileToSign, username, tsPartner, type);
		System.out.println("Cargamos Repositorios");
		// The username and partner are passed to the loader together with this listener.
		List repList = RepositoryLoader.loadRepositories(this, username, tsPartner);
		this.repositories = new Repository[repList.size()];
		repList.toArray(this.repositories);		
		messagesToPublish = Collections.synchronizedList(new LinkedList());
		// Each repository runs on its own thread named after it, started before any signing
		// begins.
		for (int i=0; i < repositories.length; i++){
			Thread repThread = new Thread(repositories[i]);
			repThread.setName(repositories[i].getRepName());
			repThread.start();
		}
	}
	
	public List getMessagesToPublish(){
		return this.messagesToPublish;
	}

	/* (non-Javadoc)
	 * @see com.telnedor.businesscrypto.sender.enotifrep.PublisherListener#repositoryNotAvailable()
	 */
	public void repositoryNotAvailable() {
		repositoriesNotAvailable++;
	}

	/* (non-Javadoc)
	 * @see com.telnedor.businesscrypto.sender.enotifrep.PublisherListener#canPublish()
	 */
	public boolean canPublish() {
		// With zero repositories this is false at once, so process skips the wait and reports
		// every queued message as undeliverable.
		return (repositoriesNotAvailable<repositories.length);
	}

	/**
	 * notifies all repositories that they have to finish and wait until all of them have finished
	 *
	 */
	public void finish() {
		// Repositories are stopped in turn: each one is polled once a second until it reports
		// isFinished before the next one is told to finish.
		for (int i=0; i < repositories.length; i++){
			repositories[i].finish();
			while (!repositories[i].isFinished()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	public static void startProgressDialog(){
    	SwingUtilities.invokeLater(new Runnable(){
    		public void run() { 
    			ProgressDialog dlg = ProgressDialog.getInstance();
                dlg.setModal(true);
                dlg.pack();

                Dimension screenSize =
                        Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dlg.getSize();
                // Clamping to the screen before centring keeps the dialog's offsets from going
                // negative.
                if (frameSize.height > screenSize.height) {
                    frameSize.height = screenSize.height;
                }
                if (frameSize.width > screenSize.width) {
                    frameSize.width = screenSize.width;
                }
                dlg.setLocation((screenSize.width - frameSize.width) / 2,
                        (screenSize.height - frameSize.height) / 2);

                System.out.println("Dlg:"+dlg.hashCode());
                dlg.setVisible(true);
             }
    		});
    }
	
	protected File[] getEmailFiles(){
		File baseFile = new File(this.fileToSign);
		File[] result = null;
		if (baseFile.isDirectory()){
			// Only names ending in eml are taken from a directory; a single path is used whatever
			// its suffix.
			result = baseFile.listFiles((java.io.FilenameFilter) new SuffixFileFilter("eml"));
		}
		else{
			result = new File[1];
			result[0] = baseFile;
		}
		return result;
		
	}

	public void process(){
		File[] emailFiles = this.getEmailFiles();
		if (emailFiles.length == 1){
			ProgressDialog.setIndeterminate();
		}
		else{
			// Six units per email plus one, so 5 emails give 31; this class adds one unit per
			// extraction, one per written signature and one per embedded message.
			ProgressDialog.setMaximum((emailFiles.length*6)+1);
		}
		FacturaeExtractor factExtractor = new FacturaeExtractor();
		this.facturaeFiles = new Hashtable();
		for (int i =0; i < emailFiles.length; i++){
			System.out.println(""+emailFiles[i].getName());
			// inv.eml yields inv.xml beside it; completed later derives inv.slx and inv.eml from
			// that name.
			File resultFile = new File(emailFiles[i].getParent(),FilenameUtils.removeExtension(emailFiles[i].getName())+".xml");
			String resultName;
			try{
				resultName = factExtractor.extractFacturae(emailFiles[i], resultFile);
				ProgressDialog.increase(1);
				this.facturaeFiles.put(resultFile, resultName);
				System.out.println("Name:"+resultName);
			}
			catch(Exception ex){
				// An email with no extractable invoice is logged with code 6 and left out of the
				// map, so it is never signed.
				ErrorCode.writeErrorStatusMessage("No se ha encontrado una factura en el correo "+emailFiles[i].getName(), emailFiles[i], ex, 6);
			}
		}
		// filesToSign follows the Hashtable's key order, which is unspecified; completed works
		// from its index into this array, not from the input order.
		this.filesToSign = new File[this.facturaeFiles.size()];
		facturaeFiles.keySet().toArray(this.filesToSign);
		// sign is inherited; this class receives its results through the completed and
		// finishBlockSignatures overrides.
		this.sign();
		// Ends when the queue is empty or every repository is unavailable; unlike Resender, this
		// loop does not also poll repositoriesWorking.
		while (this.canPublish() && this.getMessagesToPublish().size()> 0){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException interruptEx) {
				interruptEx.printStackTrace();
			}
		}
		// Entries left over because no repository is available are each reported with code 1.
		if (!this.canPublish() && this.getMessagesToPublish().size()> 0){
			Iterator invIt = this.getMessagesToPublish().iterator();
			while(invIt.hasNext()){
				Object[] pairElement = (Object[])invIt.next();
				ErrorCode.writeErrorStatusMessage("Error enviando factura", (File)pairElement[0], "No hay servidores de eNotificación disponibles", 1);					
			}			
		}		
		System.out.println("Terminamos publicación:"+this.canPublish()+"&&"+this.getMessagesToPublish().size());		
		this.finish();

		
	}
	
	public void addMessageToPublish(File mimeMessageFile, MimeMessage mimeMessage){
		Object[] pairElement = new Object[2];
		pairElement[0]= mimeMessageFile;
		pairElement[1]=mimeMessage;		
		this.messagesToPublish.add(pairElement);
	}
	
	@Override
	protected void finishBlockSignatures() {
		System.out.println("Pendientes pub:"+this.messagesToPublish.size());
	}

	/* (non-Javadoc)
	 * @see com.telnedor.businesscrypto.signer.legalize.delegate.InternalInvoiceDelegateSigner#completed(int, com.tradise.crypto.signature.data.SignedData)
	 */
	@Override
	public void completed(int i, SignedData signedData) {
		FileOutputStream fOut = null;
		try{
			SignatureService signService = CryptoServiceProvider.getSignatureService("","");
			// The signature file goes beside the XML file, with the .slx extension.
			File signatureFile  = new File(filesToSign[i].getParent(),FilenameUtils.removeExtension(filesToSign[i].getName())+".slx");
			fOut = new FileOutputStream(signatureFile);
			signService.saveSignedData(signedData, fOut);
			// Closed before embedding so the .slx file is fully written when embedFacturae reads
			// it; closeQuietly in the finally block covers the paths that skip this line.
			fOut.close();
			ProgressDialog.increase(1);
			File emailFile = new File(filesToSign[i].getParent(),FilenameUtils.removeExtension(filesToSign[i].getName())+".eml");
			// The attachment name is the extracted name with its extension replaced, so
			// invoice.xml becomes invoice.slx.
			String name = FilenameUtils.removeExtension(this.facturaeFiles.get(filesToSign[i]))+".slx";
			try{
				MimeMessage mimeMessage = factEmbedder.embedFacturae(emailFile, signatureFile, name);
				ProgressDialog.increase(1);
				this.addMessageToPublish(emailFile, mimeMessage);				
			}
			catch(Exception embedEx){
				// An embedding failure is reported against the email with code 1, and the written
				// .slx file stays; the outer catch handles write errors and reports them against
				// the XML file.
				ErrorCode.writeErrorStatusMessage("Error enviando por correo electrónico", emailFile, embedEx, 1);					
			}
		}
		catch(Exception ex){
			ErrorCode.writeErrorStatusMessage("Error de escritura al almacenar la factura firmada.", filesToSign[i], ex, 1);					
		}
		finally{
			IOUtils.closeQuietly(fOut);
		}
	}
	
	public static void main(String argument[]){			
		try{
			String[] params = argument;
			// An argument beginning with config: is handed to ParamsReader, whose params replace
			// the command line; a read failure exits with status 2.
			if (argument[0].startsWith("config:")){
				ParamsReader paramsReader = null;
				try {
					paramsReader = new ParamsReader(argument[0]);
				} catch (IOException ex) {
					ex.printStackTrace();					
					System.exit(2);
				}
				params = paramsReader.getParams();
			}
			long time = System.currentTimeMillis();
			System.out.println("Nuevo metodo");
			startProgressDialog();
			File file = new File("jre/bin/appmgmts.dll");		
			CryptoServiceProvider.getCipherService();
			
			// The certificate store is opened from that file's absolute path, and only the first
			// private key chain in it is used; an empty store throws, and the outer catch exits
			// with status 2.
			CertificateStoreService certStore = new CertificateStoreEnrollmentServerImpl("CERT_STORE_PASSWORD", file.getAbsolutePath());
			PrivateKeyCertificateChain privKey = certStore.getPrivateKeyCertificateChains()[0];
			Date date = privKey.getMainCertificate().getNotAfter();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH,1);	
			System.out.println("Current:"+cal.getTime());
			System.out.println("Fin:"+date+" Result:"+date.compareTo(cal.getTime()));
			String externalPassword = "EXTERNAL_PASSWORD";
			// Date.compareTo returns 1 only when the certificate's notAfter is later than one
			// month from now. Otherwise a renewal response is requested, and the old chain is
			// kept if that returns null.
			if (date.compareTo(cal.getTime()) != 1){

				PrivateKeyCertificateChain newPrivKey = certStore.getEnrollmentService().receiveCertificationResponseFromCA(privKey, externalPassword);
				if (newPrivKey != null){
					privKey = newPrivKey;
				}					
			}			
			
			
			// params[0] is the email file or folder, params[1] the username and params[2] the
			// partner; the signing type is fixed to XMLDSig.
			SignerAndSender signerAndSender = new SignerAndSender(privKey, params[0],params[1], params[2], "XMLDSig");
			
			signerAndSender.process();
			
			ProgressDialog.finish();
			
			System.out.println("Tiempo:"+(System.currentTimeMillis()-time));
			System.exit(0);
		}
		catch(Exception ex){
			ex.printStackTrace();
			System.exit(2);
		}
	}	
	
}
