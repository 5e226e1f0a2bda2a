// Stand-in server for a try or a test on this machine, not part of the product: the delegate
// signature service (HTTP on localhost:8081, the "delegate" property of TelnedorConfig.properties).
// It signs the posted invoice with its own key through the stand-in signing library.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;
import com.tradise.crypto.signature.SignatureService;
import com.tradise.crypto.signature.content.data.Content;
import com.tradise.crypto.signature.data.SignedData;
import com.tradise.crypto.signature.utils.SignatureUtils;
import com.tradise.crypto.signature.utils.multisigner.MultiSigner;
import com.tradise.crypto.signature.utils.multisigner.SignedListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class DelegateSignatureServer implements HttpHandler {

    private static final String RESPONSE_CODE = "delegate-signature-response-code";

    /**
     * Answers "auth error" without a username, "format error" when the body is not the named
     * format (only xml is taken), else "ok" with the saved signed data, and a guard-id when published.
     */
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServers.query(exchange);
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        String username = params.get("username");
        if (username == null || username.length() == 0) {
            answer(exchange, "auth error", null);
            return;
        }
        Content content;
        try {
            if (!"xml".equals(params.get("format"))) {
                throw new IOException("Formato no admitido: " + params.get("format"));
            }
            content = CryptoServiceProvider.getDOMContentService().buildDOMContent(new ByteArrayInputStream(body));
        } catch (IOException ex) {
            answer(exchange, "format error", null);
            return;
        }
        final SignedData[] result = new SignedData[1];
        try {
            PrivateKeyCertificateChain privKey = CryptoServiceProvider.getCertificateStoreService(StandInServers.KEY_STORE_PASSWORD, StandInServers.KEY_STORE).getPrivateKeyCertificateChains()[0];
            MultiSigner multiSigner = SignatureUtils.getMultiSigner(new SignatureService(), CryptoServiceProvider.getTimestampService(params.get("partner"), "Timestamp Service eFactura"));
            multiSigner.initialize(privKey, null, username, username.toCharArray());
            multiSigner.setSignedListener(new SignedListener() {
                public void completed(int i, SignedData signedData) {
                    result[0] = signedData;
                }

                public void error(int i) {
                }
            });
            multiSigner.sign(new Content[] {content});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (result[0] == null) {
            answer(exchange, "error", null);
            return;
        }
        if ("true".equals(params.get("publish"))) {
            exchange.getResponseHeaders().set("guard-id", UUID.randomUUID().toString());
        }
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        new SignatureService().saveSignedData(result[0], bOut);
        System.out.println("Firmada " + params.get("filename") + " para " + username);
        answer(exchange, "ok", bOut.toByteArray());
    }

    private static void answer(HttpExchange exchange, String code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set(RESPONSE_CODE, code);
        exchange.sendResponseHeaders(200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
