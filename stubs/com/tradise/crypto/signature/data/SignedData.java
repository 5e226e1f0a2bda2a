// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.data;

import com.tradise.crypto.signature.content.data.Content;

/**
 * A signature and what it signs: an XML document with its enveloped signature ("XMLDSig"), or a
 * CMS SignedData that holds the MIME content ("S/MIME").
 */
public class SignedData {

    public static final String XMLDSIG = "XMLDSig";
    public static final String SMIME = "S/MIME";

    private String format;
    private Content signedContent;
    private byte[] encoded;
    private byte[] contentDigest;

    public SignedData(String format, Content signedContent, byte[] encoded, byte[] contentDigest) {
        this.format = format;
        this.signedContent = signedContent;
        this.encoded = encoded;
        this.contentDigest = contentDigest;
    }

    public String getSignatureFormatName() {
        return format;
    }

    public String getEnvelopeFormatName() {
        return XMLDSIG.equals(format) ? "enveloped" : "enveloping";
    }

    public Content getSignedContent() {
        return signedContent;
    }

    public Signature[] getSignatures() {
        return new Signature[] {new Signature(contentDigest)};
    }

    /**
     * The XML document, or the DER of the CMS SignedData.
     */
    public byte[] getEncoded() {
        return encoded;
    }
}
