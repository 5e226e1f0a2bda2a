// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.content.data;

/**
 * Something to sign: DOMContent gets an enveloped XML signature, MIMEContent a CMS signature.
 */
public interface Content {
}
