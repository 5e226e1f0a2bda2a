// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.utils.multisigner;

import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.signature.content.data.Content;
import com.tradise.crypto.signature.content.data.DOMContent;
import com.tradise.crypto.signature.content.data.MIMEContent;
import com.tradise.crypto.signature.data.SignedData;
import com.tradise.crypto.signature.timestamp.TimestampService;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.w3c.dom.Document;

/**
 * Signs batches of contents with one key, taking a timestamp token for the user of each signature.
 */
public class MultiSigner {

    private TimestampService timestampService;
    private PrivateKey privateKey;
    private X509Certificate[] certificates;
    private String user;
    private SignedListener signedListener;

    public MultiSigner(TimestampService timestampService) {
        this.timestampService = timestampService;
    }

    /**
     * A null password unlocks the key with the chain's own password.
     */
    public void initialize(PrivateKeyCertificateChain privKey, char[] password, String user, char[] userPassword) throws GeneralSecurityException {
        this.privateKey = privKey.getPrivateKey(password);
        this.certificates = privKey.getCertificates();
        this.user = user;
    }

    public void setSignedListener(SignedListener signedListener) {
        this.signedListener = signedListener;
    }

    /**
     * Calls back completed or error for each content, by its index, before it returns.
     */
    public void sign(Content[] contents) {
        for (int i = 0; i < contents.length; i++) {
            SignedData signedData;
            try {
                if (contents[i] instanceof DOMContent) {
                    signedData = signXML((DOMContent) contents[i]);
                } else {
                    signedData = signCMS((MIMEContent) contents[i]);
                }
                timestampService.giveToken(user);
            } catch (Exception ex) {
                ex.printStackTrace();
                signedListener.error(i);
                continue;
            }
            signedListener.completed(i, signedData);
        }
    }

    public void finalize() {
        privateKey = null;
    }

    // An enveloped XML signature over the whole document
    private SignedData signXML(DOMContent content) throws Exception {
        Document document = (Document) content.getDocument().cloneNode(true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Arrays.asList(certificates))));
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, document.getDocumentElement()));

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(bOut));
        return new SignedData(SignedData.XMLDSIG, new DOMContent(document), bOut.toByteArray(), reference.getDigestValue());
    }

    // A CMS SignedData that holds the MIME bytes
    private SignedData signCMS(MIMEContent content) throws Exception {
        byte[] mimeBytes = content.getEncoded();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", privateKey, certificates[0]));
        generator.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
        byte[] encoded = generator.generate(new CMSProcessableByteArray(mimeBytes), true).getEncoded();
        return new SignedData(SignedData.SMIME, content, encoded, MessageDigest.getInstance("SHA-256").digest(mimeBytes));
    }
}
