package socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SSLServersTest {

    private final StyledDocument doc = new DefaultStyledDocument();
    private final JButton button = new JButton("啟動讀卡程式");

    @BeforeEach
    void insertCard() {
        System.setProperty("cardstub.card", Harness.CARD);
    }

    //依序呼叫三個路由
    private void answersAllRoutes(String url, int port) throws Exception {
        assertEquals("讀卡機程式已就緒，監聽埠：" + port, Harness.get(url + "/", "http://localhost").body());
        assertEquals("停止讀卡程式", button.getText());
        String token = Harness.get(url + "/CardReader/token/" + Harness.token("login-ssl"), "http://localhost").body();
        assertEquals("{\"result\":\"success\"}", token);
        JSONObject card = Harness.json(Harness.get(url + "/CardReader/read", "http://localhost").body());
        assertEquals("SUCCESS", card.get("result"));
        assertEquals("王小明", card.get("name"));
        assertEquals("login-ssl", card.get("csrf"));
        assertTrue(Harness.log(doc).contains("服務正常監聽中：" + url));
    }

    @Test
    void sslServerAnswersOverHttps() throws Exception {
        SSLServer server = new SSLServer();
        server.setWindowOutput(doc);
        server.setJButton(button);
        new Thread(server).start();
        Harness.await(server::getState);
        answersAllRoutes("https://localhost:1443", 1443);
        server.stop();
        assertThrows(IOException.class, () -> Harness.get("https://localhost:1443/", "http://localhost"));
    }

    @Test
    void htSslServerAnswersOverHttps() throws Exception {
        HTSSLServer server = new HTSSLServer();
        server.setWindowOutput(doc);
        server.setJButton(button);
        new Thread(server).start();
        Harness.await(server::getState);
        answersAllRoutes("https://localhost:8080", 8080);
        server.stop();
        assertFalse(server.getState());
        assertThrows(IOException.class, () -> Harness.get("https://localhost:8080/", "http://localhost"));
    }
}
