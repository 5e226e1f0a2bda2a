// Stand-in for the com.tradise.crypto signing library, which no registry serves: only the members
// this project calls, doing the work with the JDK and BouncyCastle.
package com.tradise.crypto;

import com.tradise.crypto.certificate.CertificateStoreService;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.DOMContentService;
import com.tradise.crypto.signature.content.MIMEContentService;
import com.tradise.crypto.signature.pdf.SignedDataToPDFService;
import com.tradise.crypto.signature.timestamp.TimestampService;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Entry point of the library: hands out its services.
 */
public class CryptoServiceProvider {

    public static SignatureService getSignatureService(String appVendor, String appName) {
        return new SignatureService();
    }

    public static TimestampService getTimestampService(String partner, String serviceName) {
        return new TimestampService();
    }

    public static DOMContentService getDOMContentService() {
        return new DOMContentService();
    }

    public static MIMEContentService getMIMEContentService() {
        return new MIMEContentService();
    }

    public static SignedDataToPDFService getSignedDataToPDFService(String language) {
        return new SignedDataToPDFService();
    }

    /**
     * Only sets up the BouncyCastle provider.
     */
    public static Provider getCipherService() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }

    /**
     * Opens a key store file (PKCS#12 or JKS) with its password.
     */
    public static CertificateStoreService getCertificateStoreService(String password, String path) throws GeneralSecurityException, IOException {
        return new CertificateStoreService(password.toCharArray(), new File(path));
    }

    /**
     * Stands in for the card readers and system stores: the .p12 and .pfx files of the user's home
     * folder, opened without a password. A file that cannot be opened is left out.
     */
    public static CertificateStoreService[] detectCertificateStores() {
        List<CertificateStoreService> stores = new ArrayList<CertificateStoreService>();
        File[] files = new File(System.getProperty("user.home")).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName().toLowerCase();
            if (name.endsWith(".p12") || name.endsWith(".pfx")) {
                try {
                    stores.add(new CertificateStoreService(null, files[i]));
                } catch (Exception ex) {
                    System.out.println("Almacen no disponible " + files[i] + ": " + ex);
                }
            }
        }
        return stores.toArray(new CertificateStoreService[stores.size()]);
    }
}
