/*
 * Runs SSLServer on port 1443 and HTSSLServer on port 8080 over HTTPS through Harness's trust-all
 * client, putting each through the same checks. JUnit makes a new test instance per method, so
 * each server gets a fresh document and button.
 */
package socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class SSLServersTest {

    private final StyledDocument doc = new DefaultStyledDocument();
    private final JButton button = new JButton("啟動讀卡程式");

    //預檢請求後依序呼叫三個路由，停止後監聽埠關閉
    private void answersAllRoutesAndStops(CardReaderServer server, int port) throws Exception {
        String url = "https://localhost:" + port;
        // The preflight goes first, and the routes checked next must still answer after it.
        assertEquals(200, Harness.options(url + "/CardReader/read").statusCode());
        assertEquals("讀卡機程式已就緒，監聽埠：" + port, Harness.get(url + "/", "http://localhost").body());
        assertEquals("停止讀卡程式", button.getText());
        String token = Harness.get(url + "/CardReader/token/" + Harness.token("login-ssl"), "http://localhost").body();
        // Exact string compare: the answer must be bare JSON, with no callback wrapper and no
        // spaces.
        assertEquals("{\"result\":\"success\"}", token);
        JSONObject card = Harness.json(Harness.get(url + "/CardReader/read", "http://localhost").body());
        assertEquals("SUCCESS", card.get("result"));
        assertEquals("王小明", card.get("name"));
        assertEquals("login-ssl", card.get("csrf"));
        assertTrue(Harness.log(doc).contains("服務正常監聽中：" + url));
        server.stop();
        // After stop the port must refuse connections, which HttpClient reports as an IOException.
        assertThrows(IOException.class, () -> Harness.get(url + "/", "http://localhost"));
    }

    @Test
    void sslServerAnswersOverHttps() throws Exception {
        answersAllRoutesAndStops(Harness.start(new SSLServer(), doc, button), 1443);
    }

    @Test
    void htSslServerAnswersOverHttps() throws Exception {
        answersAllRoutesAndStops(Harness.start(new HTSSLServer(), doc, button), 8080);
    }
}
