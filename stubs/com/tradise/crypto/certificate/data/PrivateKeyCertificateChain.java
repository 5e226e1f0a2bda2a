// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.certificate.data;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A key entry of a store. Its key is unlocked by the password last given to changePassword, or
 * else by the store's password.
 */
public class PrivateKeyCertificateChain {

    private static final String QC_STATEMENTS_OID = "1.3.6.1.5.5.7.1.3";

    private KeyStore keyStore;
    private String alias;
    private X509Certificate[] certificates;
    private char[] keyPassword;

    public PrivateKeyCertificateChain(KeyStore keyStore, String alias, X509Certificate[] certificates, char[] storePassword) {
        this.keyStore = keyStore;
        this.alias = alias;
        this.certificates = certificates;
        this.keyPassword = storePassword;
    }

    public X509Certificate getMainCertificate() {
        return certificates[0];
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public String getSubjectSerialNumber() {
        return getSubjectAttribute(BCStyle.SERIALNUMBER);
    }

    public String getSubjectCommonName() {
        return getSubjectAttribute(BCStyle.CN);
    }

    /**
     * A qualified certificate carries the qcStatements extension.
     */
    public boolean isQualified() {
        return getMainCertificate().getExtensionValue(QC_STATEMENTS_OID) != null;
    }

    /**
     * Throws UnrecoverableKeyException when oldPassword does not unlock the key.
     */
    public void changePassword(char[] oldPassword, char[] newPassword) throws UnrecoverableKeyException {
        getPrivateKey(oldPassword);
        keyPassword = newPassword;
    }

    /**
     * A null password takes the one last given to changePassword, or the store's.
     */
    public PrivateKey getPrivateKey(char[] password) throws UnrecoverableKeyException {
        try {
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, password != null ? password : keyPassword);
            if (key == null) {
                throw new UnrecoverableKeyException("Sin clave privada: " + alias);
            }
            return key;
        } catch (UnrecoverableKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            UnrecoverableKeyException keyEx = new UnrecoverableKeyException("La contraseña no activa la clave " + alias);
            keyEx.initCause(ex);
            throw keyEx;
        }
    }

    // The first value of the attribute in the subject, or "" when it has none
    private String getSubjectAttribute(ASN1ObjectIdentifier attribute) {
        X500Name subject = X500Name.getInstance(getMainCertificate().getSubjectX500Principal().getEncoded());
        RDN[] rdns = subject.getRDNs(attribute);
        if (rdns.length == 0) {
            return "";
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
