/*
 * Serves the same card-read and token endpoints as the HTTP variant, but over TLS on port 1443
 * with a hand-written HTTP parser. run() loads a JKS keystore from the classpath, builds an
 * SSLContext and accepts one connection at a time in a blocking loop. For each loopback
 * connection, getContentByPath reads the request line and headers, does the card read or token
 * decryption, and returns a map that echo turns into the response. stop() clears runState and
 * closes the listening socket, which breaks the blocked accept so the loop can see the flag and
 * exit. As in the HTTP variant, the window document must be set before run().
 */
package socket;

import helper.AESHelper;
import helper.HealthCardReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONValue;

public class SSLServer implements CardReaderServer {
    //Socket監聽埠
    private static final int default_port = 1443;
    //目前狀態
    private boolean runState = false;
    //GET 路徑
    private static final Pattern REG_GET = Pattern.compile("^(?<method>GET|POST)\\s+(?<path>.+)\\s+HTTP/.*?\\s*$",Pattern.CASE_INSENSITIVE);
    //HEADER
    private static final Pattern REG_HEADER = Pattern.compile("^(?<header>.+?):(?<headerContent>.*)$", Pattern.CASE_INSENSITIVE);
    //允許來源
    private static final String ALLOW_ORIGIN_LOCALHOST = "^\\s*?https?://localhost(?:\\:\\d+)?";
    private static final String ALLOW_ORIGIN = "^\\s*?https?://(?:[A-Za-z0-9-]+\\.)+kh\\.edu\\.tw(?:\\:\\d+)?";
    //元件
    private StyledDocument doc;
    private JButton jbtn;
    //指令參數
    private static final String readCommand = "/CardReader/read"; //讀取卡片
    private static final Pattern setCSRFCommand = Pattern.compile("^/CardReader/token/(?<csrf>.*)$", Pattern.CASE_INSENSITIVE); //登入CRSF
    //Local端IP，用於限定只有Local才回傳資料
    private static final byte[] localhost_ipv4={127, 0, 0, 1};
    private static final byte[] localhost_ipv6={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    //金鑰
    private static final String ksName = "keystore.jks";
    /**
     * Password for the keystore file itself. ctPass below unlocks the private key inside it.
     */
    private static final char ksPass[] = "KEYSTORE_PASSWORD".toCharArray();
    private static final char ctPass[] = "KEY_PASSWORD".toCharArray();
    //格式
    private static final String keyStoreFormat =  "JKS";
    private static final String keyFormat =  "SunX509";
    private static final String SSLProtocol = "TLS";
    //Socket
    private ServerSocket server;


    @Override
    public void run() {
        windowOutput("HTTPS服務啟動中...(SSL/TLS 1.2)\r\n");
        String readers = HealthCardReader.getReaderList();
        if (readers.length()==0) {
            windowOutput("找不到讀卡機！");
            stop();
            return;
        } else {
            windowOutput("找到如下讀卡機：\r\n" + HealthCardReader.getReaderList());
        }
        // The button is relabelled before the keystore is loaded, so it shows the running text
        // even if TLS setup then fails.
        jbtn.setText("停止讀卡程式");
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreFormat);
            // A relative resource name resolves against this class's package on the classpath.
            ks.load(this.getClass().getResourceAsStream(ksName), ksPass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyFormat);
            kmf.init(ks, ctPass);
            SSLContext sc = SSLContext.getInstance(SSLProtocol);
            // Null trust managers and null random mean the defaults are used. No client
            // certificates are requested, because only the key managers are set.
            sc.init(kmf.getKeyManagers(), null, null);
            SSLServerSocketFactory ssf = sc.getServerSocketFactory();
            SSLServerSocket localserver = (SSLServerSocket) ssf.createServerSocket(default_port);
            runState = true;
            server = localserver;
            windowOutput("服務正常監聽中：https://localhost:" + default_port+"\r\n");

            // Single-threaded loop: a slow client holds up every later connection until its
            // request has been read and answered.
            while (true) {
                if (!runState) {
                    break;
                }
                //伺服器接收請求，阻塞式運行
                try {
                    // stop() closes the listening socket, which makes accept throw. The
                    // IOException is swallowed below, and the next pass sees runState false and
                    // exits.
                    try (SSLSocket connection = (SSLSocket) localserver.accept()) {
                        //輸出串流
                        try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                            //輸入串流
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                                if (runState) {
                                    windowOutput("客戶端要求資料。\r\n");
                                } else { //服務已停止
                                    // Leaving through break still closes the reader, writer and
                                    // socket, in reverse order of opening.
                                    break;
                                }
                                //非Local不回傳資料
                                if(!isLocalIP(connection)) {
                                    windowOutput("只允許本地端IP！\r\n");
                                    // A non-local connection is closed without any response bytes.
                                    // continue still runs the try-with-resources cleanup.
                                    continue;
                                }
                                Map<String, String> contents = getContentByPath(in);
                                echo(out, contents);
                            }
                        }//stream out
                    }//Connection
                } catch (IOException e) {
                    //忽略單一連線的錯誤
                }
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException ex) {
            // If setup fails before the socket is bound, runState stays false and the loop never
            // starts.
            Logger.getLogger(SSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void stop() {
        runState = false;
        try {
            if (server!=null) {
                // Closing the socket here is what releases the accept call blocked in run(), so
                // setting runState alone would not stop the loop.
                server.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(SSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        windowOutput("已停止服務。\r\n");
    }

    public boolean getState() {
        return runState;
    }
    
    public void setWindowOutput(StyledDocument doc) {
        this.doc = doc;
    }
    
    public void setJButton(JButton jbtn) {
        this.jbtn = jbtn;
    }

    public void windowOutput(String content) {
        try {
            this.doc.insertString(this.doc.getLength(), content, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(SSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private Map<String, String> getContentByPath(BufferedReader in) throws IOException {
        // tag is a two-state parser: lines are skipped until one matches the request line, then
        // every later line is tried as a header until the first blank line.
        String tag = "REQUEST_PATH";
        String inputLine;
        Map<String, String> request = new HashMap<>();
        //每次讀一行
        while ((inputLine = in.readLine()) != null) {
            //終端符號
            if(inputLine.length()<=0) {
                // The blank line that ends the HTTP headers stops reading, so any request body
                // stays unread.
                break;
            }
            if ("REQUEST_PATH".equals(tag)) {
                //path
                Matcher ma = REG_GET.matcher(inputLine);
                if (ma.find()) {
                    request.put("REQUEST_PATH", ma.group("path"));
                    tag = "HEADER_SECTION";
                    continue;
                } else {
                    continue;
                }
            }
            if ("HEADER_SECTION".equals(tag)) {
                //HEADER
                Matcher ma = REG_HEADER.matcher(inputLine);
                if (ma.find()) {
                    // The lazy name group splits at the first colon, so "Host: a:1443" stores
                    // "a:1443". A repeated header keeps its last value, and keys keep the client's
                    // case.
                    request.put(ma.group("header").trim(), ma.group("headerContent").trim());
                    continue;
                } else {
                    continue;
                }
            }
        }
        //將Origin設為允許來源
        if(request.get("Origin")!=null&&(request.get("Origin").matches(ALLOW_ORIGIN)||request.get("Origin").matches(ALLOW_ORIGIN_LOCALHOST))) {
            request.put("Origin", request.get("Origin"));
        } else {
            request.put("Origin", "http://localhost:8084");
        }
        System.out.println(request.get("Origin"));
        if(request.get("REQUEST_PATH")!=null) {
            // The whole request target is compared, so "/CardReader/read?x=1" does not match and
            // gets the ready message instead.
            if(request.get("REQUEST_PATH").equalsIgnoreCase(readCommand)) {
                Map<String, String> cardData = HealthCardReader.getData().get();
                request.put("HealthCardContent", JSONValue.toJSONString(cardData));
                request.put("ResponseContentType","application/json;charset=UTF-8;");
                if(cardData.get("result").matches("^FAIL\\d:.*")) {
                    windowOutput(cardData.get("result")+"\r\n");
                }
            } else {
                request.put("ResponseContentType","text/plain;charset=UTF-8;");
                Matcher ma = setCSRFCommand.matcher(request.get("REQUEST_PATH"));
                if(ma.find()) {
                    try {
                        // The raw request line is still percent-encoded, unlike HttpExchange
                        // paths, so the token is decoded before decryption. A malformed escape
                        // lands in the fail branch.
                        String local_csrf = URLDecoder.decode(ma.group("csrf"), "UTF-8");
                        HealthCardReader.setCsrf(AESHelper.getInstance().decrypt(local_csrf));
                        request.put("HealthCardContent", "{\"result\":\"success\"}");
                        windowOutput("登入token取得成功\r\n");
                    } catch (Exception e) {
                        request.put("HealthCardContent", "{\"result\":\"fail\"}");
                        windowOutput("登入token錯誤\r\n");
                    }
                } else {
                    request.put("HealthCardContent", "讀卡機程式已就緒，監聽埠：" + default_port);
                    request.put("ResponseContentType","text/plain;charset=UTF-8;");
                }
            }
        } else {
            // With no recognised request line, the reply is an empty text/plain body.
            request.put("HealthCardContent", "");
            request.put("ResponseContentType","text/plain;charset=UTF-8;");
        }
        return request;
    }
    
    private void echo(Writer out, Map<String, String> request) throws IOException {
        // write out our header to the client
        out.write("HTTP/1.1 200 OK\r\n");
        out.write("Access-Control-Allow-Origin: "+request.get("Origin")+"\r\n");  //允許讀取
        out.write("Access-Control-Allow-Methods: GET\r\n"); 
        out.write("Cache-Control: no-cache\r\n");  //不儲存
        // include the correct content type with content length
        out.write("Content-Type: "+request.get("ResponseContentType")+"\r\n");
        // Counts UTF-8 bytes to match the writer's encoding. For example {"result":"fail"} is 17
        // bytes, while each CJK character in the ready message counts as 3.
        out.write("Content-Length: " + request.get("HealthCardContent").getBytes(StandardCharsets.UTF_8).length + "\r\n");
        // write out a blank line to signal the end of the header
        out.write("\r\n");
        // write out the content
        out.write(request.get("HealthCardContent"));
        // The writer buffers output, so nothing reaches the socket until flush, or until the
        // writer is closed after this method returns.
        out.flush();
        windowOutput("資料回傳成功。\r\n");
    }

    private boolean isLocalIP(Socket connection) {
        SocketAddress socketAddress = connection.getRemoteSocketAddress();
        // A remote address that is not an InetSocketAddress is treated as non-local. Otherwise the
        // comparison is the same exact-byte check as in the HTTP variant.
        if(socketAddress instanceof InetSocketAddress) {
            InetAddress inetAddress = ((InetSocketAddress)socketAddress).getAddress();
            if(inetAddress instanceof Inet4Address) {
                return Arrays.equals(localhost_ipv4, inetAddress.getAddress());
            } else if(inetAddress instanceof Inet6Address) {
                return Arrays.equals(localhost_ipv6, inetAddress.getAddress());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
