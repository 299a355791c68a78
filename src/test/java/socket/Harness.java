/*
 * Test helpers that play the window's and the browser's parts. start hands a server the document
 * and button as MainWindow does, runs it on its own thread and waits until getState is true. get
 * and options send requests through one shared client, and token encrypts text the way AESHelper
 * expects to decrypt it. log returns what the server wrote, and the CardStub reader is steered
 * through the cardstub.card system property.
 */
package socket;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 測試共用：等待伺服器、送出請求、如網頁端伺服器般產生token
 */
final class Harness {

    //替身讀卡機中的卡片；指向不存在的檔案即為沒有卡片
    static final String CARD = "stubs/card.properties";
    static final String NO_CARD = "stubs/no-card.properties";

    /**
     * One client for all tests: HTTP/1.1 only, and accepting any certificate so the HTTPS servers
     * need no trust store.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).sslContext(trustAll()).build();

    private Harness() {
    }

    //接受自簽憑證
    private static SSLContext trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Empty check methods accept every chain; null key managers and a null SecureRandom
            // select the defaults.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    //如視窗般啟動伺服器(讀卡機中有卡片)，等待其監聽
    static <T extends CardReaderServer> T start(T server, StyledDocument doc, JButton button) throws InterruptedException {
        // Set before the thread starts, so the first card check sees a card even if an earlier
        // test switched to NO_CARD.
        System.setProperty("cardstub.card", CARD);
        server.setWindowOutput(doc);
        server.setJButton(button);
        new Thread(server).start();
        // Returns only once the server reports running, so callers can send requests at once.
        await(server::getState);
        return server;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, then checks once more and fails the
        // test if the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static HttpResponse<String> get(String url, String origin) throws IOException, InterruptedException {
        // The Origin header decides the Access-Control-Allow-Origin value the tests assert on.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Origin", origin).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    //如瀏覽器的預檢請求
    static HttpResponse<String> options(String url) throws IOException, InterruptedException {
        // Sent with no Origin header and no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static String token(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES");
        // Same transformation and key as AESHelper.decrypt; if either differs, every token fails
        // to decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("CARDREADER_KEY16".getBytes(StandardCharsets.US_ASCII), "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        // URL-encoded because standard Base64 may contain '+', '/' and '=', which would alter the
        // URL; e.g. '=' becomes %3D.
        return URLEncoder.encode(encrypted, StandardCharsets.UTF_8);
    }

    static JSONObject json(String body) {
        return (JSONObject) JSONValue.parse(body);
    }

    static String log(StyledDocument doc) {
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
