/*
 * Reads a signed MIME message back out of each PDF file and queues it for republication through
 * repository worker threads. The constructor loads the repositories with this object as their
 * listener and starts each on its own named thread. process extracts one message per PDF, queues
 * it as a file/message pair, then polls once a second until the queue is empty and no repository
 * is working, or until every repository has reported itself unavailable. Entries still queued at
 * that point are reported as send errors, and finish stops the repositories one after another.
 */
package com.telnedor.businesscrypto.sender;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.common.ui.ProgressDialog;
import com.telnedor.businesscrypto.sender.enotifrep.PublisherListener;
import com.telnedor.businesscrypto.sender.enotifrep.Repository;
import com.telnedor.businesscrypto.sender.enotifrep.RepositoryLoader;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.data.MIMEContent;
import com.tradise.crypto.signature.data.SignedData;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public class Resender implements PublisherListener{

	String baseFolder;
	
	/**
	 * Holds two-element Object arrays, with the target file at index 0 and the MimeMessage at
	 * index 1, in a synchronized list so more than one thread can read and change it.
	 */
	List messagesToPublish;
	
	int repositoriesNotAvailable;
	Repository[] repositories;
		
	public Resender(String licencia, String baseFolder){
		this.baseFolder = baseFolder;
		// Each repository is loaded with this object as its PublisherListener; the third argument
		// is null here, where SignerAndSender passes its partner value.
		List repList = RepositoryLoader.loadRepositories(this, licencia, null);
		this.repositories = new Repository[repList.size()];
		repList.toArray(this.repositories);		
		messagesToPublish = Collections.synchronizedList(new LinkedList());		
		// Each repository is a Runnable started on its own thread named after it, so the
		// repositories already run while process is still extracting PDFs.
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
		// Each call counts one repository out; once the count reaches repositories.length,
		// canPublish turns false.
		repositoriesNotAvailable++;
		System.out.println("Anulamos repositorio");
	}

	/* (non-Javadoc)
	 * @see com.telnedor.businesscrypto.sender.enotifrep.PublisherListener#canPublish()
	 */
	public boolean canPublish() {
		// True while at least one repository has not reported itself unavailable: with 3
		// repositories it stays true through two reports and turns false on the third. With no
		// repositories loaded it is false from the start (0 < 0).
		return (repositoriesNotAvailable<repositories.length);
	}

	/**
	 * notifies all repositories that they have to finish and wait until all of them have finished
	 *
	 */
	public void finish() {
		// Repositories are stopped one at a time: the next one is only told to finish after the
		// previous one reports isFinished, polled once a second, so the total wait is the sum of
		// their shutdowns.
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

	/**
	 * @return array of pdf files inside baseFolder, or baseFolder itself if it is not a directory
	 */
	protected File[] getPDFFiles(){
		File baseFile = new File(this.baseFolder);
		File[] result = null;
		if (baseFile.isDirectory()){
			// Only names ending in pdf are taken from a directory; the cast selects the
			// FilenameFilter overload of listFiles.
			result = baseFile.listFiles((java.io.FilenameFilter) new SuffixFileFilter("pdf"));
		}
		else{
			// A path that is not a directory is returned on its own, whatever its suffix.
			result = new File[1];
			result[0] = baseFile;
		}
		return result;
		
	}
	
	public void addMessageToPublish(File mimeMessageFile, MimeMessage mimeMessage){
		Object[] pairElement = new Object[2];
		pairElement[0]= mimeMessageFile;
		pairElement[1]=mimeMessage;		
		messagesToPublish.add(pairElement);
	}
	
	public static void startProgressDialog(){
    	// invokeLater returns at once, so main goes on to process while the modal dialog is shown
    	// on the event dispatch thread.
    	SwingUtilities.invokeLater(new Runnable(){
    		public void run() { 
    			ProgressDialog dlg = ProgressDialog.getInstance();
                dlg.setModal(true);
                dlg.pack();

                Dimension screenSize =
                        Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dlg.getSize();
                // The size is clamped to the screen before centring, so the offsets never go
                // negative; a 400x200 dialog on a 1920x1080 screen is placed at (760, 440).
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

	public boolean repositoriesWorking(){
		for (int i=0; i < repositories.length; i++){
			if (repositories[i].isWorking())
				return true;
		}
		return false;
	}
	
	public void process(){
		File[] pdfFiles = this.getPDFFiles();
		// A single file gets an indeterminate bar; otherwise the maximum is three units per file,
		// so 10 PDFs give 30, and this method adds one unit per extracted message.
		if (pdfFiles.length == 1){
			ProgressDialog.setIndeterminate();
		}
		else{
			ProgressDialog.setMaximum(pdfFiles.length * 3);
		}
		for (int i =0; i < pdfFiles.length; i++){
			// Drops the last four characters, the .pdf extension, and appends _resend.pdf, so
			// invoice.pdf becomes invoice_resend.pdf in the same folder; errors and queue entries
			// are reported against this file.
			File resendFile = new File(pdfFiles[i].getParent(), pdfFiles[i].getName().substring(0, pdfFiles[i].getName().length()-4)+"_resend.pdf");
			try{
				MimeMessage mimeMessage = this.extractPDFAttachments(pdfFiles[i].getAbsolutePath());
				ProgressDialog.increase(1);
				this.addMessageToPublish(resendFile, mimeMessage);				
			}
			catch(Exception ex){
				// A failed extraction is logged with code 3 and the loop moves on, so one bad PDF
				// does not stop the rest.
				ErrorCode.writeErrorStatusMessage("Error extrayendo mensaje del acta", resendFile, ex, 3);					
			}
		}
		// Leaves the loop when every repository is unavailable, or when the queue is empty and no
		// repository reports that it is working.
		while (this.canPublish() && (this.getMessagesToPublish().size()> 0 || this.repositoriesWorking())){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException interruptEx) {
				interruptEx.printStackTrace();
			}
		}
		// Entries can only remain here because canPublish turned false, so each leftover entry is
		// reported with code 1.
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
	
    public MimeMessage extractPDFAttachments(String pdfFile) throws Exception{
    	PdfReader reader = new PdfReader(pdfFile);
    	PdfDictionary root = reader.getCatalog();
    	// Follows catalog, Names, EmbeddedFiles and its Names array; a PDF that lacks any of these
    	// yields null, and the next call throws, which process logs as an extraction error.
    	PdfDictionary documentnames = root.getAsDict(PdfName.NAMES);
    	PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
    	PdfArray filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
		// Index 1 is used because a name-tree Names array alternates name and file specification,
		// so this takes the specification of the first embedded file only.
		PdfDictionary filespec = filespecs.getAsDict(1);
        PdfDictionary refs = filespec.getAsDict(PdfName.EF);
        PRStream stream = (PRStream)PdfReader.getPdfObject(refs.getAsIndirectObject(PdfName.F));
        byte data[] = PdfReader.getStreamBytes(stream);
        
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        SignatureService signService = CryptoServiceProvider.getSignatureService("","");
        
    	SignedData signedData = signService.readSignedData(byteIn);
    	
    	MIMEContent mimeContent = (MIMEContent)signedData.getSignedContent();
    	
    	// The signed content must be MIME; its second body part (index 1) is parsed as the
    	// message, with a null mail session.
    	return new MimeMessage(null, mimeContent.getBodyParts()[1].getInputStream());     	
    }

    public static void main(String[] args){
    	startProgressDialog();
		// args[0] is the folder or single PDF, and args[1] is the licence passed to the repository
		// loader.
		Resender res = new Resender(args[1], args[0]);
		res.process();
		ProgressDialog.finish();
		System.exit(0);
    }
}
