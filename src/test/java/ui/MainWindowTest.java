/*
 * Drives the real window through main with HTServer and the CardStub card. It finds the shown
 * frame, then clicks the button to stop, start and stop again, checking port 8080 after each
 * click; the last click frees the port for later tests.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Frame;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * 以主程式開啟視窗(需要顯示器，CI以xvfb-run執行)
 */
class MainWindowTest {

    private static <T> T await(Supplier<Optional<T>> condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms; if nothing turned up, orElseThrow fails the test with
        // NoSuchElementException.
        for (int i = 0; i < 100 && condition.get().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return condition.get().orElseThrow();
    }

    private static void awaitButton(MainWindow window, String text) throws InterruptedException {
        await(() -> Optional.of(window.button.getText()).filter(text::equals));
    }

    private static String ready() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void buttonStopsAndRestartsTheServer() throws Exception {
        System.setProperty("cardstub.card", "stubs/card.properties");
        MainWindow.main(new String[]{"HTServer"});
        // main builds the window later on the event thread, so the frame is polled for rather than
        // looked up once.
        MainWindow window = await(() -> Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof MainWindow && frame.isVisible()).map(MainWindow.class::cast).findFirst());
        awaitButton(window, "停止讀卡程式");
        assertEquals("讀卡機程式已就緒，監聽埠：8080", ready());

        SwingUtilities.invokeAndWait(window.button::doClick);
        // No wait is needed: the stop branch sets the label and stops the server inside the click,
        // and invokeAndWait waits for the click.
        assertEquals("啟動讀卡程式", window.button.getText());
        assertThrows(ConnectException.class, MainWindowTest::ready);

        SwingUtilities.invokeAndWait(window.button::doClick);
        // Starting runs the server on a new thread, so the label change has to be polled.
        awaitButton(window, "停止讀卡程式");
        assertEquals("讀卡機程式已就緒，監聽埠：8080", ready());

        SwingUtilities.invokeAndWait(window.button::doClick);
        // dispose fires no closing event, so EXIT_ON_CLOSE does not end the JVM here.
        window.dispose();
    }
}
