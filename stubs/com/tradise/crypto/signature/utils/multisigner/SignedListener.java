// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.utils.multisigner;

import com.tradise.crypto.signature.data.SignedData;

/**
 * Receives the result of each content of a MultiSigner batch, by its index in the batch.
 */
public interface SignedListener {

    void completed(int i, SignedData signedData);

    void error(int i);
}
