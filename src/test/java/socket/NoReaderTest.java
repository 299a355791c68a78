/*
 * Runs Server and HTServer against the JVM's default PC/SC factory with no reader attached,
 * calling run directly so each returns on the test thread. Both write to one document, so the
 * regex, with (?s), {2} and a full match, expects the same two CRLF-ended lines exactly twice and
 * nothing else.
 */
package socket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/**
 * 不使用替身讀卡機：JVM預設的PC/SC，本機沒有讀卡機(由pom.xml的no-reader執行)
 */
class NoReaderTest {

    @Test
    void serversStopWhenNoReaderIsFound() throws Exception {
        StyledDocument doc = new DefaultStyledDocument();
        for (CardReaderServer server : List.of(new Server(), new HTServer())) {
            server.setWindowOutput(doc);
            server.setJButton(new JButton());
            server.run();
            assertFalse(server.getState());
        }
        String log = Harness.log(doc);
        assertTrue(log.matches("(?s)(HTTP服務啟動中\\.\\.\\.\r\n找不到讀卡機，讀卡程式未啟動！已停止服務。\r\n){2}"), log);
    }
}
