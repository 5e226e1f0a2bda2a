// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature;

import com.tradise.crypto.exception.CryptoException;
import com.tradise.crypto.signature.content.DOMContentService;
import com.tradise.crypto.signature.content.data.DOMContent;
import com.tradise.crypto.signature.content.data.MIMEContent;
import com.tradise.crypto.signature.data.SignedData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.mail.internet.MimeMessage;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Saves signed data and reads it back, checking its signature.
 */
public class SignatureService {

    public void saveSignedData(SignedData signedData, OutputStream output) throws IOException {
        output.write(signedData.getEncoded());
        output.flush();
    }

    /**
     * XML is read as an XML signature, anything else as a CMS SignedData.
     */
    public SignedData readSignedData(InputStream input) throws IOException, CryptoException {
        byte[] data = IOUtils.toByteArray(input);
        String start = new String(data, 0, Math.min(data.length, 16), "ISO-8859-1").trim();
        return readSignedData(data, start.startsWith("<") ? SignedData.XMLDSIG : SignedData.SMIME);
    }

    /**
     * @param format "XMLDSig" or "S/MIME"
     */
    public SignedData readSignedData(InputStream input, String format) throws IOException, CryptoException {
        return readSignedData(IOUtils.toByteArray(input), format);
    }

    private SignedData readSignedData(byte[] data, String format) throws IOException, CryptoException {
        try {
            if (SignedData.XMLDSIG.equals(format)) {
                return readXMLSignature(data);
            }
            return readCMSSignature(data);
        } catch (CryptoException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CryptoException("No se puede leer la firma " + format, ex);
        }
    }

    private SignedData readXMLSignature(byte[] data) throws Exception {
        DOMContent content = new DOMContentService().buildDOMContent(new ByteArrayInputStream(data));
        Document document = content.getDocument();
        Node signatureNode = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        Node certificateNode = document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
        byte[] certificateBytes = Base64.getMimeDecoder().decode(certificateNode.getTextContent());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificateBytes));
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatureNode);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        if (!signature.validate(context)) {
            throw new CryptoException("La firma XML no es válida", null);
        }
        Reference reference = (Reference) signature.getSignedInfo().getReferences().get(0);
        return new SignedData(SignedData.XMLDSIG, content, data, reference.getDigestValue());
    }

    private SignedData readCMSSignature(byte[] data) throws Exception {
        CMSSignedData cms = new CMSSignedData(data);
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
            throw new CryptoException("La firma CMS no es válida", null);
        }
        byte[] content = (byte[]) cms.getSignedContent().getContent();
        MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(content));
        return new SignedData(SignedData.SMIME, new MIMEContent(message), data, signer.getContentDigest());
    }
}
