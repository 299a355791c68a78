/*
 * Runs a local HTTPS server on port 8080 that lets browser pages read a health card through
 * HealthCardReader. run() first checks that a reader is attached. It then builds a TLS context
 * from a keystore held as Base64 text in this class, registers three handlers and starts the
 * server on a ten-thread pool. The root path reports readiness, /CardReader/token hands a token
 * decrypted by AESHelper to HealthCardReader.setCsrf, and /CardReader/read returns the card data
 * as JSON only to loopback clients. Each handler sets CORS headers through getOrigin and logs to
 * the StyledDocument, so setWindowOutput and setJButton must be called before run().
 */
package socket;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import helper.AESHelper;
import helper.HealthCardReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.swing.JButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONValue;

/**
 * HTTPS伺服器服務類別。提供讀卡資料交換，監聽埠8080
 *
 */
public class HTSSLServer implements CardReaderServer {

    private final static int default_port = 8080;   //預設監聽PORT
    /**
     * Becomes true only after server.start() succeeds; stop() clears it.
     */
    private boolean runState = false;    //目前執行狀態
    private static final Pattern REG_GET = Pattern.compile("^GET\\s+(?<path>.+)\\s+HTTP/1.\\d\\s*$", Pattern.CASE_INSENSITIVE);  //比對HTTP GET的regexp
    private static final Pattern REG_HEADER = Pattern.compile("^(?<header>.+?):(?<headerContent>.*)$", Pattern.CASE_INSENSITIVE); //比對HTTP Header的regexp
    private static final String ALLOW_ORIGIN_LOCALHOST = "^\\s*?https?://localhost(?:\\:\\d+)?";   //允許來源為localhost，包含如http://localhost和http://localhost:8084
    /**
     * Host part "[^/:]*?" takes any subdomain labels before the fixed suffix, with an optional
     * port; like the localhost pattern, nothing may follow the port.
     */
    private static final String ALLOW_ORIGIN = "^\\s*?https?://[^/:]*?\\.school\\.example(?:\\:\\d+)?";   //允許來源為指定網域
    private static final String readCommand = "/CardReader/read";  //允許讀卡的路由
    /**
     * The csrf group takes everything after "/token/", including further slashes, and may be
     * empty; a bare "/CardReader/token" does not match at all.
     */
    private static final Pattern setCSRFCommand = Pattern.compile("^/CardReader/token/(?<csrf>.*)$", Pattern.CASE_INSENSITIVE);   //允許login取得token的路由
    private static final byte[] localhost_ipv4 = {0x7f, 0x00, 0x00, 0x01};  //127.0.0.1
    private static final byte[] localhost_ipv6 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01}; //::1
    private static final DateTimeFormatter df = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss");   //格式化時間，顯示請求時間
    private final static String ksName = "keystore.jks";    //keystore名稱
    //keystore密碼
    private final static char ksPass[] = "KEYSTORE_PASSWORD".toCharArray();
    //金鑰密碼
    private final static char ctPass[] = "KEYSTORE_PASSWORD".toCharArray();
    //keystore格式
    private final static String keyStoreFormat = "JKS";
    //key格式
    private final static String keyFormat = "SunX509";
    //通訊協議
    private final static String SSLProtocol = "TLS";
    //內嵌keystore的Base64內容，每段前10個字元為填充，載入時會去除
    private final static String sig1 = "ofldfdssmmu3+7QAAAAIAAAABAAAAAQAJbG9jYWxob3N0AAABooYz2xsAAAUBMIIE/TAOBgorBgEEASoCEQEBBQAEggTpKNQHh/G6qBbFr80pLO2fCWvRXFS0JCmjfATvNoZvxqtmhw4ykXarO8dt8XxB5fvhoxjeEskO2QxWD/i1r6UKDRfzLMNqOXnIT+pJvvHcCYzfRWF3+01h4Vzi0+Mtf4aj9hxBemKBxIkNiUgu4s6ne35NXZkmfTc3yuwBmNRn4p+/chHyyxmtfdmLxsq0NJDazcYlXlas3Jj8N/WWR8iZilQEu0SnrNO7G63dNx5uwDhL6rVNvOjftnR8hXf9xgmsGf3I3Jkp7xCFkIQdQSFFbbd5/Ic0aE2P/3O8f7YvAUGGM+ArDyGBNPZZxwNwtqaMX6wD2NETOh9gWb4Cad4jq9WAAQbcPM8Xruie5PDLCp8/XqDch+8F9YR9PP10ujELcC6o1atrwHxU+g4iZK9x8/HAozcnC/VbnIdL9/bS7hf0rCwJGw1xFMgcsUaH6SFzTp0/MLtgByypa8+wttlUd6RMjdH3bxhUd6uti+p1DSgrviNXRdVlX2VK/CtnhZfzKOzE++tbjcANmm3wY829q0Wy4szRMiydJlc3e/SsJmrlTlsyQ3tWqJazKD2mfRvnAJtIPAkaU18VXmCZ2sZrAFVivkFS2+ZQQa+kpMmzeAvh37wsv2ltLST4G8jt9GmHLqgP6Q5w6ljjQv6qXHtOXj4HQTGZVghABe6aD7QQXj37VpqQ1+p8tsWOX8qGePDH/OzDreqPrkp79nq2c1TMIyb9UmJDu+qFS1GLjwIkQyk9/p4I/rFqzi8wMN4smGwBHD7982g1iPydXbVtZlDSeV8Y5wK70cDZA/6+0WkLcVibJBLUW9Q1j8L9UsfnQ/BWujCT7RqQ+twR/WhUn1aS";

    /**
     * run() joins sig1, sig2 and sig3 in this order after trimming each one, so reordering or
     * editing any segment makes the keystore load fail.
     */
    private final static String sig2 = "jklsedffll0QOAkxDdHXW1ucTfzjQ8hpyvg4UEPHTmBSqlx8PC/r3r8vu5aNt3IpSLwSa8+PvjxrUT5o7282WJWK+v/Ck6Cnp691bnfDNJ7UbuI7LDVGepAMv0VjA8En0pb0NOHxjox6eYA8IJDKpK6/bNZZyuN4YdpLOARjY0gV2UhqWq9Ed6ALHGZBBp89qgjqZ8xjwV+4GLOPuNrbYcs0Fy2CNQ7iRpl7/smISs3NKk1DGDG9UIaTuhznEiPbcRSpuOuDQGEfOX7Geyygb+HCCM3+D0FLSV9CNX2iaGcL/xtkkNKcRUYsqbGN9fjfI3lpoS9aycD8lhuqF0pblXKTFZBi3uLwlfMa7zdFbMxd7yxYDIuLTRJHbVf4XVcCfyjiXSSxshExXNWonL2JeruOf2vGyIlPsnZ0zuMpQvC5sZ6+tvHPYnVUvZ78igJJ/d2ZdXLgdyB1C13JcEsfjp0xCLDdbLJ0nC3EFVf7Z3IFsgGylviA+Gyj273Cy5b11/Ax1twsgky+bUpdwioP5sXyeYshErl4tHoCqezZQQ9kKC2k6pZZ8zVjUrQRXRTcOH5uCy2oKACYZDtAOhPPa440MTWCP96QoeoK+gzu0mJoxRRydtvtBut+NqAf79Dg7ti8ST2XVnJgcL9/jHs5y/ni97dWhr3qHiA4C+18IO72ZncW/cglgCbP8My0vcfWwchqIR8s058I8Qg4p8k2lACsxNJlmrmlAaqmJeLk4UgexsqTYhon1UxQEXK4We7QT/I77Vl+7paK2r85fYZOvkVywmVs3uwGD0mgLfJLdOgfEf0gLEzYhVyMCWhaJ2H00YAAAAAQAFWC41MDkAAALrMIIC5zCCAc+gAwIBAgIIXjOAsAHgPuAwDQYJKoZIhvcNAQELBQAwFDESMBAGA1UEAxMJbG9jYWxob3N0MB4XDTI2MTI";

    private final static String sig3 = "adfinddseexNzIyNTExNVoXDTM2MTIxNDIyNTExNVowFDESMBAGA1UEAxMJbG9jYWxob3N0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAii9UcYoboJvSc5FUt4OVCM/oLcKRyemB3IjzmZ+hbqwQwGLS+UqKXowmwTIur3Vpm5rJHNsz0Vb1B5scjRNK5Nf1iXWLlWWd/1PkqSDvT5INtKudC/y048CnoTx3nx6x4Sn7CoETjms18wdqarlr9AuCVkeTGQLHYnkmsmXse11IErtYmCtC+maMWrDRylW3zqpgT9WQYMFYqC/x74RlLixvQ9Py0Z9LvK8md11FvCq9uTRF/izIl6OPD8KI33b63JWmU757BDdwIfynWsg7gluiVfAcEjArwt0qoMDsPM5u/THoj4ft/Ckh1UpH+ZYB9pY6VjLjgE7oM+qvnCroowIDAQABoz0wOzAdBgNVHQ4EFgQUjx8CbdgEeI6nOl+Mi4pNM7AuXLowGgYDVR0RBBMwEYIJbG9jYWxob3N0hwR/AAABMA0GCSqGSIb3DQEBCwUAA4IBAQB0GfSW2tMz8xPsidUKlkjAarBC160v3+3TcOo89NkeFdGqFcKStmRJZS2FQCMD09u8eBt0ZjJ9lPoJeyzTW3nemRzngKqLFw8mYaxX1Ws3Wl5vLVLplCKSRYsctdFs2i2ETZ3zSeRxWGlJy6vgQxTFWj9p/dlMTgBripEgh1totGLsikefqfN1MLRPSNzhBuFHZGMbhHRcdH3Fg3PTTJCNK++f7lWq6qymaC4TC9XpwdI23NTC3s5f7VDt+szB1CIZW8XF5YDNTvY1t5kkpF8B1Pv3SdyzrXGQGSgv1+sD4S/nj2lo09kbwsO4m+ypnKAOteLHVmfJpNEAZZlyghfIuCxXNxRS+gKAha7HtFtVpTKPI2Q=";

    /**
     * Null until setWindowOutput is called; windowOutput dereferences it, and every handler and
     * run() itself call windowOutput.
     */
    private StyledDocument doc; //目前執行視窗的輸出文件
    private JButton jbtn;   //目前執行視窗的按鍵
    /**
     * Reassigned on each successful run(), so after stop() a new run() builds a fresh server and
     * pool.
     */
    private HttpsServer server; //目前HTTPS服務
    private ExecutorService multi; //目前HTTPS服務的執行緒池

    /**
     * Returns early through stop() when no reader is listed. Any IOException shows a message and
     * exits the JVM after three seconds. The other checked setup exceptions are only logged; they
     * all arise before the pool and server are created, so those stay null and runState stays
     * false.
     */
    @Override
    public void run() {
        windowOutput("HTTP服務啟動中...\r\n");
        //確認是否有讀卡機連結上電腦
        String readers = HealthCardReader.getReaderList();
        // getReaderList returns the readers as text, and an empty string means none was found;
        // stop() here only clears the flag and logs, because server and multi are still null.
        if (readers.length() == 0) {
            windowOutput("找不到讀卡機，讀卡程式未啟動！");
            stop();
            return;
        }
        windowOutput("找到如下讀卡機：\r\n"
                + HealthCardReader.getReaderList());
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreFormat);
            // Each segment loses its leading padding, the pieces are concatenated, a "/" is put in
            // front, and the result is Base64-decoded into the JKS stream. The basic decoder
            // throws IllegalArgumentException on bad input, which is not one of the exceptions
            // caught below.
            ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(
                    "/"
                    + Stream.of(
                    sig1, sig2, sig3
            ).map(x -> x.substring(10)).collect(Collectors.joining())
            )), ksPass
            );
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyFormat);
            // ctPass recovers the private key entry; a wrong value surfaces as
            // UnrecoverableKeyException.
            kmf.init(ks, ctPass);
            SSLContext sc = SSLContext.getInstance(SSLProtocol);
            // Null trust managers and a null random source select the platform defaults; only the
            // server side presents a certificate.
            sc.init(kmf.getKeyManagers(), null, null);

            //如果URL連線數太多，加大下面數字
            multi = Executors.newFixedThreadPool(10);

            //建立https服務
            server = HttpsServer.create(new InetSocketAddress(default_port), 5);
            // configure runs for each new TLS connection. The server's own key material still
            // comes from sc passed to the constructor; only the handshake parameters are taken
            // from the default context.
            server.setHttpsConfigurator(new HttpsConfigurator(sc) {
                @Override
                public void configure(HttpsParameters params) {
                    try {
                        // get the default SSL context
                        SSLContext c = SSLContext.getDefault();
                        SSLEngine engine = c.createSSLEngine();
                        params.setNeedClientAuth(false);
                        params.setCipherSuites(engine.getEnabledCipherSuites());
                        params.setProtocols(engine.getEnabledProtocols());
                        // get the default parameters
                        SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                        // Applied last, so the default context's parameters supersede the
                        // client-auth, suite and protocol values set just above.
                        params.setSSLParameters(defaultSSLParameters);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("Failed to create HTTPS server");
                    }
                }
            });
            // 請求根路徑時的回應內容
            server.createContext("/", new HttpHandler() {
                // "/" is the fallback context: the server picks the longest registered prefix, so
                // read and token requests go to their own handlers and every other path lands
                // here. There is no IP check on this route.
                @Override
                public void handle(HttpExchange he) throws IOException {
                    windowOutput("客戶端要求資料："
                            + LocalDateTime.now().format(df) + "\r\n");
                    //header資訊修改，允許跨來源存取
                    Headers headers = he.getResponseHeaders();
                    // Echoes the caller's Origin when it is allowed, otherwise the fixed fallback
                    // from getOrigin.
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", "GET");
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type", "text/plain; charset=utf-8");
                    //卡機狀態
                    String response = "讀卡機程式已就緒，監聽埠：" + default_port;
                    //傳送資料
                    he.sendResponseHeaders(200, response.getBytes("UTF-8").length);
                    // The length sent above is the UTF-8 byte count, not response.length(). The
                    // text holds multi-byte characters, so a char count would be shorter than the
                    // body written here.
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    // The body stream is closed before the exchange so the fixed-length reply is
                    // complete when the exchange ends.
                    os.close();
                    he.close();
                    //輸出
                    windowOutput("資料回傳成功。\r\n");
                }
            });
            // 請求/CardReader/read時的回應內容，即讀卡
            server.createContext(readCommand, new HttpHandler() {
                // Card data goes only to loopback clients. The check runs before any header is
                // set, so a rejected caller gets the exchange closed with no status line or body.
                @Override
                public void handle(HttpExchange he) throws IOException {
                    //輸出
                    windowOutput("客戶端要求資料："
                            + LocalDateTime.now().format(df) + "\r\n");
                    //限制只有本地端IP才可推送
                    if (!isLocalIP(he.getRemoteAddress())) {
                        windowOutput("回傳資失敗，只允許本地端IP！\r\n");
                        he.close();
                        return;
                    }
                    //header資訊修改，允許跨來源存取
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", "GET");
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type", "application/json; charset=utf-8;");
                    //讀取卡片資料，地址為
                    //https://localhost:8080/CardReader/read
                    Map<String, String> cardData = HealthCardReader.getData().get();
                    // The map is serialized as one flat JSON object of string pairs; an empty map
                    // gives "{}".
                    String response = JSONValue.toJSONString(cardData);
                    he.sendResponseHeaders(200, response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    he.close();
                    //輸出
                    if (cardData.get("result").matches("^FAIL\\d:.*")) {
                        windowOutput(cardData.get("result") + "\r\n");
                    }
                    windowOutput("資料回傳成功。\r\n");
                }
            });
            // 請求/CardReader/token/{token}時的回應內容，即設定CSRF
            server.createContext("/CardReader/token", new HttpHandler() {
                // Registered under "/CardReader/token", but the regex needs the extra "/" segment,
                // so a request for exactly "/CardReader/token" skips parsing and replies with an
                // empty body.
                @Override
                public void handle(HttpExchange he) throws IOException {
                    //輸出
                    windowOutput("客戶端要求資料："
                            + LocalDateTime.now().format(df) + "\r\n");
                    // Stays empty unless the path matches setCSRFCommand.
                    String response = "";
                    //解析路徑中的CSRF token，解密後設定至讀卡元件
                    Matcher ma = setCSRFCommand.matcher(he.getRequestURI().getPath());
                    if (ma.find()) {
                        try {
                            //抓取目前CSRF值並進行解碼
                            if (ma.group("csrf").length() <= 0) {
                                throw new Exception();
                            }
                            String local_csrf = ma.group("csrf");
                            HealthCardReader.setCsrf(AESHelper.getInstance().decrypt(local_csrf));
                            response = "{\"result\":\"success\"}";
                            //輸出
                            windowOutput("登入token取得成功\r\n");
                        } catch (Exception e) {
                            response = "{\"result\":\"fail\"}";
                            //輸出
                            windowOutput("登入token錯誤\r\n");
                        }
                    }
                    //header資訊修改，允許跨來源存取
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", "GET");
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type", "application/json; charset=utf-8;");
                    //傳送資料
                    he.sendResponseHeaders(200, response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    he.close();
                    //輸出
                    windowOutput("資料回傳成功。\r\n");
                }
            });
            //執行伺服器
            server.setExecutor(multi);
            // The pool was attached just before start(), so all three handlers run on its ten
            // threads and can call windowOutput at the same time.
            server.start();
            //更新執行狀態
            runState = true;
            windowOutput("服務正常監聽中：" + "https://localhost:" + default_port + "\r\n");
            // Requires setJButton beforehand; the label changes only after a successful start.
            jbtn.setText("停止讀卡程式");
        } catch (IOException ex) {
            // Reached by any IOException, including failures of ks.load on bad keystore data or a
            // wrong password, not only by a busy port. The JVM exits after 3000 ms unless the
            // sleep is interrupted, in which case the process keeps running without a server.
            windowOutput("已偵測到有另一程式在" + default_port + "埠執行！已停止服務，三秒後程式自動關閉。\r\n");
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
            try {
                Thread.sleep(3000);
                System.exit(0);
            } catch (InterruptedException ex1) {
                Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex1);
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnrecoverableKeyException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyManagementException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Safe to call before run() has built anything, because both fields are null-checked. stop(0)
     * closes the server without waiting for open exchanges, and shutdown() lets queued handler
     * tasks finish but takes no new ones.
     */
    public void stop() {
        runState = false;
        if (server != null) {
            server.stop(0);
        }
        if (multi != null) {
            multi.shutdown();
        }
        windowOutput("已停止服務。\r\n");
    }

    public boolean getState() {
        return runState;
    }

    /**
     * 設定視窗輸出的信息
     *
     * @param doc 視窗輸出組件
     */
    public void setWindowOutput(StyledDocument doc) {
        // Must be called before run() or stop(), since both log through windowOutput.
        this.doc = doc;
    }

    public void setJButton(JButton jbtn) {
        this.jbtn = jbtn;
    }

    /**
     * 強制輸出視窗訊息，訊息應盡量僅於重要訊息使用，否則訊息框會快速塞滿
     *
     * @param content 輸出內容
     */
    public void windowOutput(String content) {
        try {
            // Always appends at the end of the document; a BadLocationException is logged and the
            // message is dropped.
            doc.insertString(doc.getLength(), content, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * 用來檢測IP是否為本地端IP
     *
     * @param inetSocketAddress 遠端位址
     * @return 是否為127.0.0.1或::1
     */
    private boolean isLocalIP(InetSocketAddress inetSocketAddress) {
        // For an unresolved socket address this is null, both instanceof tests fail and the method
        // returns false.
        InetAddress inetAddress = inetSocketAddress.getAddress();
        if (inetAddress instanceof Inet4Address) {
            return Arrays.equals(localhost_ipv4, inetAddress.getAddress());
        } else if (inetAddress instanceof Inet6Address) {
            return Arrays.equals(localhost_ipv6, inetAddress.getAddress());
        } else {
            return false;
        }
    }

    /**
     * 取得檢查Origin允許來源
     *
     * @param headers 請求header
     * @return 允許的來源，不符合時回傳預設來源
     */
    public String getOrigin(Headers headers) {
        List<String> Origin = headers.get("Origin");
        if (Origin != null
                && (Origin.get(0).matches(ALLOW_ORIGIN)
                || Origin.get(0).matches(ALLOW_ORIGIN_LOCALHOST))) {
            return Origin.get(0);
        } else {
            return "http://localhost:8084";
        }
    }

    /**
     * 轉換Get的請求陣列為map
     *
     * @param query URL資訊
     * @return 參數名稱與值的對照
     */
    public Map<String, String> queryToMap(String query) {
        // query must not be null. No URL decoding is done. Example: "a=1&b" gives {a=1, b=""},
        // while "a=1=2" keeps only "1" because split yields three parts. A repeated key keeps its
        // last value, and "" gives a single empty key with an empty value.
        Map<String, String> result = new HashMap<>();
        for (String param : query.split("&")) {
            String pair[] = param.split("=");
            if (pair.length > 1) {
                result.put(pair[0], pair[1]);
            } else {
                result.put(pair[0], "");
            }
        }
        return result;
    }
}
