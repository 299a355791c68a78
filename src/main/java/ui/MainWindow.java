/*
 * Swing window that runs one card-reader server at a time, with the server class named on the
 * command line. main resolves the class in package socket, then, on the event thread, shows the
 * window and starts a server at once. The button toggles: a server reporting itself running is
 * stopped; otherwise a fresh instance is made by reflection, given the window's document and the
 * button, and run on a new thread.
 */
package ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import socket.CardReaderServer;

/**
 * 讀卡程式視窗：顯示伺服器訊息，按鍵啟動或停止讀卡服務
 */
public class MainWindow extends JFrame {

    private final Class<? extends CardReaderServer> serverClass;
    private final JTextPane output = new JTextPane();
    /**
     * Package-private so MainWindowTest can click it and read its label.
     */
    final JButton button = new JButton("啟動讀卡程式");
    private CardReaderServer server;

    public MainWindow(Class<? extends CardReaderServer> serverClass) {
        super("健保卡讀卡程式");
        this.serverClass = serverClass;
        output.setEditable(false);
        add(new JScrollPane(output), BorderLayout.CENTER);
        add(button, BorderLayout.SOUTH);
        button.addActionListener(e -> {
            // A stopped or failed server is not restarted; the else branch replaces it with a new
            // instance.
            if (server != null && server.getState()) {
                server.stop();
                button.setText("啟動讀卡程式");
            } else {
                startServer();
            }
        });
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(520, 360);
        setLocationRelativeTo(null);
    }

    //以新的執行緒啟動新的伺服器
    private void startServer() {
        try {
            // Needs an accessible no-argument constructor; any reflective failure surfaces as
            // IllegalStateException.
            server = serverClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        server.setWindowOutput(output.getStyledDocument());
        server.setJButton(button);
        new Thread(server).start();
    }

    /**
     * @param args 伺服器類別名稱：Server、HTServer、SSLServer或HTSSLServer，預設HTSSLServer
     */
    public static void main(String[] args) throws ClassNotFoundException {
        String name = args.length > 0 ? args[0] : "HTSSLServer";
        // asSubclass throws ClassCastException if the named class does not implement
        // CardReaderServer.
        Class<? extends CardReaderServer> serverClass = Class.forName("socket." + name).asSubclass(CardReaderServer.class);
        SwingUtilities.invokeLater(() -> {
            MainWindow window = new MainWindow(serverClass);
            window.setVisible(true);
            window.startServer();
        });
    }
}
