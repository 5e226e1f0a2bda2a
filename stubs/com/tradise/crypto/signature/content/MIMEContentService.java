// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.content;

import com.tradise.crypto.signature.content.data.MIMEContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;

public class MIMEContentService {

    /**
     * A file whose MIME Content-Type is multipart is taken as it is; any other file becomes the
     * one body part of a new multipart message, named after the file.
     */
    public MIMEContent buildMIMEContent(File file) throws IOException {
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(file);
            MimeMessage message = new MimeMessage(null, fIn);
            if (!message.isMimeType("multipart/*")) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(file);
                MimeMultipart multipart = new MimeMultipart();
                multipart.addBodyPart(part);
                message = new MimeMessage((Session) null);
                message.setContent(multipart);
                message.saveChanges();
            }
            return new MIMEContent(message);
        } catch (MessagingException ex) {
            throw new IOException(ex);
        } finally {
            IOUtils.closeQuietly(fIn);
        }
    }
}
