// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.utils;

import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.timestamp.TimestampService;
import com.tradise.crypto.signature.utils.multisigner.MultiSigner;

public class SignatureUtils {

    public static MultiSigner getMultiSigner(SignatureService signatureService, TimestampService timestampService) {
        return new MultiSigner(timestampService);
    }
}
