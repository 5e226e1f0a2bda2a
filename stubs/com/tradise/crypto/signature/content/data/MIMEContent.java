// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.content.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A multipart MIME message.
 */
public class MIMEContent implements Content {

    private MimeMessage message;

    public MIMEContent(MimeMessage message) {
        this.message = message;
    }

    public BodyPart[] getBodyParts() throws MessagingException, IOException {
        MimeMultipart multipart = (MimeMultipart) message.getContent();
        BodyPart[] parts = new BodyPart[multipart.getCount()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = multipart.getBodyPart(i);
        }
        return parts;
    }

    public byte[] getEncoded() throws MessagingException, IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        message.writeTo(bOut);
        return bOut.toByteArray();
    }
}
