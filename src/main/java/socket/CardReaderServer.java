/*
 * Lets MainWindow and the tests give any server its output document and button, run it, poll
 * getState and stop it.
 */
package socket;

import javax.swing.JButton;
import javax.swing.text.StyledDocument;

/**
 * 四種讀卡伺服器的共同介面，讓視窗可執行任一種
 */
public interface CardReaderServer extends Runnable {

    void stop();

    boolean getState();

    void setWindowOutput(StyledDocument doc);

    void setJButton(JButton jbtn);
}
