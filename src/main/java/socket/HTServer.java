/*
 * Runs an HTTP server on port 8080 that hands card data from HealthCardReader to web pages and
 * accepts a login token, logging each step into a Swing text document. run() first checks that a
 * reader is attached. It then registers three contexts on a com.sun HttpServer: a root status
 * reply, a read endpoint that answers loopback callers with JSON or JSONP, and a token endpoint
 * that AES-decrypts the path tail and stores it with HealthCardReader.setCsrf. setWindowOutput
 * must be called before run(), because windowOutput dereferences the document at once, and
 * setJButton must be called before a successful start relabels the button.
 */
package socket;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import helper.AESHelper;
import helper.HealthCardReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONValue;

public class HTServer implements CardReaderServer {
    //Socket監聽埠
    private static final int default_port = 8080;
    //目前狀態
    private boolean runState = false;
    //GET 路徑
    private static final Pattern REG_GET = Pattern.compile("^GET\\s+(?<path>.+)\\s+HTTP/1.\\d\\s*$",Pattern.CASE_INSENSITIVE);
    //HEADER
    private static final Pattern REG_HEADER = Pattern.compile("^(?<header>.+?):(?<headerContent>.*)$", Pattern.CASE_INSENSITIVE);
    //允許來源
    private static final String ALLOW_ORIGIN_LOCALHOST = "^\\s*?https?://localhost(?:\\:\\d+)?";
    /**
     * Used with String.matches, so the pattern must cover the whole header value: an origin with a
     * trailing path or extra text does not match and falls back to the default origin in
     * getOrigin.
     */
    private static final String ALLOW_ORIGIN = "^\\s*?https?://(?:[A-Za-z0-9-]+\\.)+kh\\.edu\\.tw(?:\\:\\d+)?";
    //jsonp callback 名稱
    private static final Pattern JSONP_CALLBACK = Pattern.compile("^[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*$");
    //元件
    private StyledDocument doc;
    private JButton jbtn;
    //指令參數
    private static final String readCommand = "/CardReader/read";  //讀取卡片
    private static final Pattern setCSRFCommand = Pattern.compile("^/CardReader/token/(?<csrf>.*)$", Pattern.CASE_INSENSITIVE); //登入CRSF
    //Local端IP，用於限定只有Local才回傳資料
    private static final byte[] localhost_ipv4={127, 0, 0, 1};
    private static final byte[] localhost_ipv6={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    //時間格式
    private static final DateTimeFormatter df = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss");
    //Server
    private HttpServer server;

    @Override
    public void run() {
        windowOutput("HTTP服務啟動中...\r\n");
        // An empty reader list aborts startup before any socket is bound. stop() then only resets
        // the state and logs, because server is still null.
        String readers = HealthCardReader.getReaderList();
        if (readers.length()==0) {
            windowOutput("找不到讀卡機，讀卡程式未啟動！");
            stop();
            return;
        } else {
            windowOutput("找到如下讀卡機：\r\n" + HealthCardReader.getReaderList());
        }
        //宣告SOCKET
        try {
            server = HttpServer.create(new InetSocketAddress(default_port), 0);
            // HttpServer picks the context with the longest matching prefix, so "/" answers every
            // path not claimed by the read or token contexts.
            server.createContext("/" , new HttpHandler(){
                @Override
                public void handle(HttpExchange he) throws IOException {
                    windowOutput("客戶端要求資料："+ LocalDateTime.now().format(df)+"\r\n");
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", 
                            "GET"); 
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type","text/plain; charset=utf-8");
                    String response = "讀卡機程式已就緒，監聽埠：" + default_port;
                    // The length is the UTF-8 byte count, not the character count: each CJK
                    // character in the ready message takes 3 bytes.
                    he.sendResponseHeaders(200,response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    windowOutput("資料回傳成功。\r\n");
                    
                }
            });
            //read
            server.createContext(readCommand, new HttpHandler(){
                @Override
                public void handle(HttpExchange he) throws IOException {
                    windowOutput("客戶端要求資料："+LocalDateTime.now().format(df)+"\r\n");
                    String response;
                    //非Local不回傳資料
                    if(!isLocalIP(he.getRemoteAddress())) {
                        windowOutput("回傳資失敗，只允許本地端IP！\r\n");
                        he.close();
                        return;
                    }
                    //jsonp callback，無callback時回傳JSON
                    Map<String, String> params = queryToMap(he.getRequestURI().getQuery());
                    // An invalid or absent callback becomes null, which selects a plain JSON body
                    // below instead of a JSONP wrapper.
                    String callback = jsonpCallback(params.get("callback"));
                    //Return data in json format
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", 
                            "GET"); 
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type","application/json; charset=utf-8;");
                    Map<String, String> cardData = HealthCardReader.getData().get();
                    // With callback "cb" the body becomes cb({...}), and without one it is the
                    // bare JSON object.
                    response = callback == null ? JSONValue.toJSONString(cardData) : callback + "("+JSONValue.toJSONString(cardData)+")";
                    he.sendResponseHeaders(200,response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    // Assumes the card data always has a "result" entry. Values like "FAIL2: ..."
                    // are also copied to the window log, while the full data still goes to the
                    // client.
                    if(cardData.get("result").matches("^FAIL\\d:.*")) {
                        windowOutput(cardData.get("result")+"\r\n");
                    }
                    windowOutput("資料回傳成功。\r\n");
                    
                }
            });
            //login
            server.createContext("/CardReader/token", new HttpHandler(){
                @Override
                public void handle(HttpExchange he) throws IOException {
                    windowOutput("客戶端要求資料："+LocalDateTime.now().format(df)+"\r\n");
                    String response = "";
                    Matcher ma = setCSRFCommand.matcher(he.getRequestURI().getPath());
                    //jsonp callback，無callback時回傳JSON
                    Map<String, String> params = queryToMap(he.getRequestURI().getQuery());
                    String callback = jsonpCallback(params.get("callback"));
                    // If the path has no "/<value>" tail, response stays empty. The length passed
                    // below is then 0, which HttpServer treats as chunked, and closing the stream
                    // ends the empty body.
                    if(ma.find()) {
                        try {
                            // An empty token is forced into the catch block so that it gets the
                            // same fail reply as a decryption error.
                            if(ma.group("csrf").length()<=0) {
                                throw new Exception();
                            }
                            String local_csrf = ma.group("csrf");
                            HealthCardReader.setCsrf(AESHelper.getInstance().decrypt(local_csrf));
                            response = callback == null ? "{\"result\":\"success\"}" : callback + "({\"result\":\"success\"})";
                            windowOutput("登入token取得成功\r\n");
                        } catch (Exception e) {
                            response = callback == null ? "{\"result\":\"fail\"}" : callback + "({\"result\":\"fail\"})";
                            windowOutput("登入token錯誤\r\n");
                        }
                    }
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", 
                            "GET"); 
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type","application/json; charset=utf-8;");
                    he.sendResponseHeaders(200,response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    windowOutput("資料回傳成功。\r\n");
                    
                }
            });
            // A null executor makes the server use its default executor, so requests are handled
            // on the server's own dispatch thread.
            server.setExecutor(null);
            server.start();
            // Set only after start() succeeds. A bind failure leaves runState false and the button
            // text unchanged.
            runState = true;
            windowOutput("服務正常監聽中：http://localhost:" + default_port+"\r\n");
            jbtn.setText("停止讀卡程式");
        } catch (IOException ex) {
            windowOutput("已偵測到有另一程式在" + default_port + "埠執行！已停止服務。\r\n");
            Logger.getLogger(HTServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void stop() {
        runState = false;
        if (server!=null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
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
            // Appends at the end of the document, so messages build up as a running log, including
            // calls from handler threads.
            this.doc.insertString(this.doc.getLength(), content, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * 是否是Local端
     * @param inetSocketAddress
     * @return 
     */
    private boolean isLocalIP(InetSocketAddress inetSocketAddress) {
        InetAddress inetAddress = inetSocketAddress.getAddress();
        if(inetAddress instanceof Inet4Address) {
            return Arrays.equals(localhost_ipv4, inetAddress.getAddress());
        } else if(inetAddress instanceof Inet6Address) {
            return Arrays.equals(localhost_ipv6, inetAddress.getAddress());
        } else {
            return false;
        }
    }
    
    /**
     * 將請求的來源設為允許來源
     * @param headers
     * @return 
     */
    public String getOrigin(Headers headers) {
        // Headers keys are case-insensitive, so an "origin" header is found too. Only the first
        // value is checked.
        List<String> Origin = headers.get("Origin");
        if(Origin!=null&&(Origin.get(0).matches(ALLOW_ORIGIN)||Origin.get(0).matches(ALLOW_ORIGIN_LOCALHOST))) {
            return Origin.get(0);
        } else {
            // Any missing or unlisted origin is answered with a fixed localhost origin on port
            // 8084, so the browser blocks cross-origin reads from other sites.
            return "http://localhost:8084";
        }
    }
    /**
     * jsonp callback 名稱，格式不符時回傳 null
     * @param callback
     * @return 
     */
    private String jsonpCallback(String callback) {
        return (callback != null && JSONP_CALLBACK.matcher(callback).matches()) ? callback : null;
    }
    /**
     * jsonp Get data
     * @param query
     * @return 
     */
    public Map<String, String> queryToMap(String query) {
        // Each call returns a new map. A null query yields an empty map, and the handlers' lookups
        // then return null.
        Map<String, String> result = new HashMap<>();
        //無查詢字串
        if (query == null) {
            return result;
        }
        for (String param : query.split("&")) {
            // "a=b=c" stores "b" for "a", a bare "flag" stores an empty string, and a repeated key
            // keeps its last value.
            String[] pair = param.split("=");
            if (pair.length>1) {
                result.put(pair[0], pair[1]);
            }else{
                result.put(pair[0], "");
            }
        }
        return result;
    }
}
