// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider). The certificate
// authority is a service elsewhere: this plain stand-in never has a response waiting.
package com.tradise.crypto.certificate.enrollment;

import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;

public class CertificateEnrollmentService {

    public PrivateKeyCertificateChain receiveCertificationResponseFromCA(PrivateKeyCertificateChain privKey, String password) {
        return null;
    }
}
