// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.data;

/**
 * One signature of a SignedData.
 */
public class Signature {

    private byte[] contentDigest;

    public Signature(byte[] contentDigest) {
        this.contentDigest = contentDigest;
    }

    public byte[] getContentDigest() {
        return contentDigest;
    }
}
