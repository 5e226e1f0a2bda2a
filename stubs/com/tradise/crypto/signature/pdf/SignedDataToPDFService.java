// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfWriter;
import com.tradise.crypto.signature.data.SignedData;

import java.io.IOException;
import java.io.OutputStream;

public class SignedDataToPDFService {

    /**
     * Writes a one-page PDF whose embedded file, under the given name, is the saved signed data.
     */
    public void convertToPDF(SignedData signedData, String name, OutputStream output) throws IOException, DocumentException {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, output);
        document.open();
        document.add(new Paragraph("Documento firmado electrónicamente (" + signedData.getSignatureFormatName() + "). La firma va adjunta como " + name + "."));
        writer.addFileAttachment(PdfFileSpecification.fileEmbedded(writer, null, name, signedData.getEncoded()));
        document.close();
    }
}
