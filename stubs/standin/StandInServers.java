// Stand-in servers for a try or a test on this machine, not part of the product: the
// e-notification service (HTTPS on 127.0.0.1:443) and the delegate signature service
// (DelegateSignatureServer). The product's fixed host names reach it through
// -Djdk.net.hosts.file=stubs/hosts, and its certificate is trusted through
// -Djavax.net.ssl.trustStore=stubs/standin/truststore.jks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class StandInServers {

    /** The key store of the servers, beside this file. */
    public static final String KEY_STORE = "stubs/standin/standin.p12";
    public static final String KEY_STORE_PASSWORD = "standin";

    /** The messages the e-notification service took, by the id it gave. */
    private static Map<String, MimeMessage> messages = new ConcurrentHashMap<String, MimeMessage>();

    private static HttpsServer enotifServer;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Servidores de prueba en marcha: https://127.0.0.1:443 y http://localhost:8081/delegate/sign");
    }

    /**
     * Starts the servers once; the tests call it too.
     */
    public static synchronized void start() throws Exception {
        if (enotifServer != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream fIn = new FileInputStream(KEY_STORE);
        try {
            keyStore.load(fIn, KEY_STORE_PASSWORD.toCharArray());
        } finally {
            IOUtils.closeQuietly(fIn);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/submit/email", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                submit(exchange);
            }
        });
        server.createContext("/minute/check.do", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                check(exchange);
            }
        });
        server.start();
        enotifServer = server;

        HttpServer delegateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        delegateServer.createContext("/delegate/sign", new DelegateSignatureServer());
        delegateServer.start();
    }

    public static Map<String, MimeMessage> getMessages() {
        return messages;
    }

    // Stores the posted MIME message and answers its id, or an error for a message with no recipient
    private static void submit(HttpExchange exchange) throws IOException {
        try {
            MimeMessage message = new MimeMessage(null, exchange.getRequestBody());
            Address[] recipients = message.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                reply(exchange, "<ERROR>El mensaje no tiene destinatario</ERROR>");
                return;
            }
            String id = UUID.randomUUID().toString();
            messages.put(id, message);
            System.out.println("Mensaje " + id + " de " + query(exchange).get("username") + " para " + recipients[0]);
            reply(exchange, "<OK>" + id + "</OK>");
        } catch (Exception ex) {
            reply(exchange, "<ERROR>Mensaje no v\u00e1lido: " + ex.getMessage() + "</ERROR>");
        }
    }

    // The acta of a message: available when the reference is an id given here, successful when
    // every recipient address has a domain
    private static void check(HttpExchange exchange) throws IOException {
        MimeMessage message = messages.get(String.valueOf(query(exchange).get("reference")));
        boolean successful = message != null;
        try {
            Address[] recipients = successful ? message.getAllRecipients() : new Address[0];
            for (int i = 0; i < recipients.length; i++) {
                String address = recipients[i].toString();
                successful &= address.indexOf('@') > 0 && address.indexOf('@') < address.length() - 1;
            }
        } catch (Exception ex) {
            successful = false;
        }
        reply(exchange, "<MINUTE><AVAILABLE>" + (message != null) + "</AVAILABLE><SUCCESSFUL>" + successful + "</SUCCESSFUL></MINUTE>");
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1"));
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
