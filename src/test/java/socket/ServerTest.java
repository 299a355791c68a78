/*
 * Tests Server on port 8080 with plain JSON answers, the CardStub reader holding a card when each
 * test starts. It checks the ready text and the reader list in the log, every card field, and
 * which Origin values are echoed back. It also checks that an OPTIONS preflight leaves the server
 * working, and the token-then-read flow. A fresh server is started before each test and stopped
 * after it.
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

class ServerTest {

    private static final String URL = "http://localhost:8080";
    private final StyledDocument doc = new DefaultStyledDocument();
    private final JButton button = new JButton("啟動讀卡程式");
    private CardReaderServer server;

    @BeforeEach
    void start() throws Exception {
        server = Harness.start(new Server(), doc, button);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void answersReady() throws Exception {
        assertEquals("讀卡機程式已就緒，監聽埠：8080", Harness.get(URL + "/", "http://localhost").body());
        assertEquals("停止讀卡程式", button.getText());
        // CardStub's single reader name appears under the list heading, each line ending in CRLF.
        assertTrue(Harness.log(doc).contains("找到如下讀卡機：\r\nCardStub NHI Reader 0\r\n"));
    }

    @Test
    void readsCardForAllowedOrigin() throws Exception {
        HttpResponse<String> response = Harness.get(URL + "/CardReader/read", "http://localhost:3000");
        assertEquals("http://localhost:3000", response.headers().firstValue("Access-Control-Allow-Origin").get());
        JSONObject card = Harness.json(response.body());
        assertEquals("SUCCESS", card.get("result"));
        // These values come from stubs/card.properties, through the 57-byte record CardStub builds
        // and HealthCardReader slices.
        assertEquals("000012345678", card.get("cardNo"));
        assertEquals("王小明", card.get("name"));
        assertEquals("A123456789", card.get("idNo"));
        assertEquals("0800101", card.get("birthday"));
        assertEquals("M", card.get("sex"));
        assertEquals("1100501", card.get("issueDate"));
    }

    @Test
    void readWithoutCardFailsAndOtherOriginIsNotEchoed() throws Exception {
        // Lasts for this test only; the next test's start sets CARD again.
        System.setProperty("cardstub.card", Harness.NO_CARD);
        HttpResponse<String> response = Harness.get(URL + "/CardReader/read", "http://evil.example");
        assertEquals("http://localhost:8084", response.headers().firstValue("Access-Control-Allow-Origin").get());
        String result = (String) Harness.json(response.body()).get("result");
        assertTrue(result.startsWith("FAIL2:"));
        // Checked without Harness.await: unlike HTServer, Server has already logged the failure
        // when the response arrives.
        assertTrue(Harness.log(doc).contains(result));
    }

    @Test
    void echoesOnlyTheSchoolDomainItself() throws Exception {
        assertEquals("https://www.school.example", Harness.get(URL + "/CardReader/read", "https://www.school.example")
                .headers().firstValue("Access-Control-Allow-Origin").get());
        // An origin that merely begins with the allowed one gets the fallback, so the whole origin
        // must match, not a prefix.
        assertEquals("http://localhost:8084", Harness.get(URL + "/CardReader/read", "https://www.school.example.evil.example")
                .headers().firstValue("Access-Control-Allow-Origin").get());
    }

    @Test
    void preflightIsAnsweredAndServerGoesOn() throws Exception {
        // The preflight carries no Origin and must not stop the server; the ready check after it
        // shows the server still listens.
        assertEquals(200, Harness.options(URL + "/CardReader/read").statusCode());
        assertEquals("讀卡機程式已就緒，監聽埠：8080", Harness.get(URL + "/", "http://localhost").body());
    }

    @Test
    void tokenIsCarriedInNextReadAndBadTokenFails() throws Exception {
        String ok = Harness.get(URL + "/CardReader/token/" + Harness.token("login-42"), "http://localhost").body();
        assertEquals("{\"result\":\"success\"}", ok);
        assertEquals("login-42", Harness.json(Harness.get(URL + "/CardReader/read", "http://localhost").body()).get("csrf"));

        // %3D is the encoded '=' padding; a string not built by Harness.token yields exactly
        // {"result":"fail"} plus a log line.
        assertEquals("{\"result\":\"fail\"}", Harness.get(URL + "/CardReader/token/bm90LWFlcw%3D%3D", "http://localhost").body());
        assertTrue(Harness.log(doc).contains("登入token錯誤"));
    }
}
