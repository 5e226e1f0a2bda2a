// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.certificate;

import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.certificate.enrollment.CertificateEnrollmentService;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A Java key store file and the key entries it holds.
 */
public class CertificateStoreService {

    private PrivateKeyCertificateChain[] chains;

    /**
     * A null password opens a store whose certificates are not encrypted; its keys are then
     * unlocked only by a password given later.
     */
    public CertificateStoreService(char[] password, File file) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(file, password);
        List<PrivateKeyCertificateChain> result = new ArrayList<PrivateKeyCertificateChain>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
            if (keyStore.isKeyEntry(alias) && chain != null) {
                X509Certificate[] certificates = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, certificates, 0, chain.length);
                result.add(new PrivateKeyCertificateChain(keyStore, alias, certificates, password));
            }
        }
        chains = result.toArray(new PrivateKeyCertificateChain[result.size()]);
    }

    public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains() {
        return chains;
    }

    public CertificateEnrollmentService getEnrollmentService() {
        return new CertificateEnrollmentService();
    }
}
