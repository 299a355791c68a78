/*
 * Tests HTServer on port 8080 through real HTTP requests, with the CardStub reader holding a card
 * when each test starts. Besides plain JSON it checks JSONP: with a callback parameter the body is
 * wrapped as cb(...), and unwrap strips that before parsing. Each test starts a fresh server and
 * stops it afterwards, so the port is free for the next one.
 */
package socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import javax.swing.JButton;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTServerTest {

    private static final String URL = "http://localhost:8080";
    private final StyledDocument doc = new DefaultStyledDocument();
    private final JButton button = new JButton("啟動讀卡程式");
    private CardReaderServer server;

    @BeforeEach
    void start() throws Exception {
        server = Harness.start(new HTServer(), doc, button);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    //去除jsonp callback
    private static JSONObject unwrap(String body) {
        // E.g. "cb({...})" passes, and substring(3, length - 1) leaves the JSON between "cb(" and
        // the final ")".
        assertTrue(body.startsWith("cb(") && body.endsWith(")"), body);
        return Harness.json(body.substring(3, body.length() - 1));
    }

    @Test
    void answersReady() throws Exception {
        assertEquals("讀卡機程式已就緒，監聽埠：8080", Harness.get(URL + "/", "http://localhost").body());
        assertEquals("停止讀卡程式", button.getText());
    }

    @Test
    void readsCardIntoCallbackForAllowedOrigin() throws Exception {
        HttpResponse<String> response = Harness.get(URL + "/CardReader/read?callback=cb", "https://www.abc.kh.edu.tw");
        assertEquals("https://www.abc.kh.edu.tw", response.headers().firstValue("Access-Control-Allow-Origin").get());
        JSONObject card = unwrap(response.body());
        assertEquals("SUCCESS", card.get("result"));
        assertEquals("王小明", card.get("name"));
        assertEquals("A123456789", card.get("idNo"));
    }

    @Test
    void readWithoutCardFailsAndOtherOriginIsNotEchoed() throws Exception {
        // Set after the server has started: CardStub checks the property on each presence check,
        // so the card is gone only from here on.
        System.setProperty("cardstub.card", Harness.NO_CARD);
        HttpResponse<String> response = Harness.get(URL + "/CardReader/read?callback=cb", "http://evil.example");
        assertEquals("http://localhost:8084", response.headers().firstValue("Access-Control-Allow-Origin").get());
        String result = (String) unwrap(response.body()).get("result");
        assertTrue(result.startsWith("FAIL2:"));
        //HTServer寫入讀卡失敗訊息在回傳之後
        Harness.await(() -> Harness.log(doc).contains(result));
    }

    @Test
    void answersPlainJsonWithoutCallback() throws Exception {
        // Without a callback parameter, both the token answer and the read answer are bare JSON.
        String ok = Harness.get(URL + "/CardReader/token/" + Harness.token("login-7"), "http://localhost").body();
        assertEquals("success", Harness.json(ok).get("result"));
        assertEquals("login-7", Harness.json(Harness.get(URL + "/CardReader/read", "http://localhost").body()).get("csrf"));
    }

    @Test
    void tokenIsCarriedInNextReadAndBadTokenFails() throws Exception {
        String ok = Harness.get(URL + "/CardReader/token/" + Harness.token("login-42") + "?callback=cb", "http://localhost").body();
        assertEquals("success", unwrap(ok).get("result"));
        // The token is held in HealthCardReader between requests, so the next read reports the
        // decrypted text as csrf.
        assertEquals("login-42", unwrap(Harness.get(URL + "/CardReader/read?callback=cb", "http://localhost").body()).get("csrf"));

        // Here the '=' padding is sent unescaped, unlike ServerTest, which sends %3D; a string not
        // built by Harness.token yields fail and a log line.
        String bad = Harness.get(URL + "/CardReader/token/bm90LWFlcw==?callback=cb", "http://localhost").body();
        assertEquals("fail", unwrap(bad).get("result"));
        assertTrue(Harness.log(doc).contains("登入token錯誤"));
    }
}
