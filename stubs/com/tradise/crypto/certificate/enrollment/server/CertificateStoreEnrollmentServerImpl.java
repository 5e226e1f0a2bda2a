// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.certificate.enrollment.server;

import com.tradise.crypto.certificate.CertificateStoreService;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The enrollment store: a key store file opened with its password.
 */
public class CertificateStoreEnrollmentServerImpl extends CertificateStoreService {

    public CertificateStoreEnrollmentServerImpl(String password, String path) throws GeneralSecurityException, IOException {
        super(password.toCharArray(), new File(path));
    }
}
