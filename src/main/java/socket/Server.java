/*
 * Runs a small local HTTP service on a fixed port that hands health-card reader data and status
 * text to browser pages. `run` first checks that a reader exists, then binds the port and handles
 * one connection at a time. For each connection it rejects any peer that is not the loopback
 * address, parses the request with `getContentByPath` into a map that also carries the response
 * fields, and writes the reply with `echo`. The `runState` and `server` fields are shared with
 * `stop`, which ends the loop, and `doc` and `jbtn` must be set before `run` because it writes to
 * both.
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONValue;

public class Server implements CardReaderServer {
    
    /**
     * Used both to bind the listening socket and in every message that tells the user where the
     * service listens.
     */
    private final static int default_port = 8080;
    /**
     * Set true only after the port is bound and cleared by stop. The loop re-checks it after
     * accept, so a connection that arrives after stop is closed without a reply.
     */
    private boolean runState=false;
    /**
     * Only GET request lines match. The path group keeps everything between the method and the
     * version, including any query string, so "GET /CardReader/read HTTP/1.1" yields
     * "/CardReader/read".
     */
    private final static Pattern REG_GET = Pattern.compile("^GET\\s+(?<path>.+)\\s+HTTP/1.\\d\\s*$", Pattern.CASE_INSENSITIVE);
    private final static Pattern REG_HEADER = Pattern.compile("^(?<header>.+?):(?<headerContent>.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Checked with String.matches, so the whole Origin value must fit: a scheme, the host
     * localhost and an optional port, with no path.
     */
    private final static String ALLOW_ORIGIN_LOCALHOST = "^\\s*?https?://localhost(?:\\:\\d+)?"; 
    /**
     * Accepts any subdomain host under the fixed domain, with an optional port. As with the
     * localhost pattern, the whole value must match.
     */
    private final static String ALLOW_ORIGIN = "^\\s*?https?://[^/:]*?\\.school\\.example(?:\\:\\d+)?"; 
    private final static String readCommand = "/CardReader/read";
    /**
     * The token group takes the rest of the path in its URL-encoded form.
     */
    private final static Pattern setCSRFCommand = Pattern.compile("^/CardReader/token/(?<csrf>.*)$", Pattern.CASE_INSENSITIVE);
    private final static byte[] localhost_ipv4 = new byte[]{127,0,0,1};
    private final static byte[] localhost_ipv6 = new byte[]{0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,1};
    private final static DateTimeFormatter df = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss");
    
    private StyledDocument doc;
    private JButton jbtn;
    private ServerSocket server;
    
    @Override
    public void run() {
            windowOutput("HTTP服務啟動中...\r\n");
            
            // An empty reader list means no reader is present. At this point server is still null,
            // so stop only clears the state and prints a message.
            String readers = HealthCardReader.getReaderList();
            if (readers.length() == 0){
                windowOutput("找不到讀卡機，讀卡程式未啟動！");
                this.stop();
                return;
            }
            windowOutput("找到如下讀卡機：\r\n"+HealthCardReader.getReaderList() );
            
            // Kept in a field so that stop can close it. Closing makes accept throw, the inner
            // catch absorbs that, and the loop then exits on the cleared runState. The outer catch
            // is reached when binding fails.
            try (ServerSocket server = new ServerSocket(default_port)) {
                runState = true;
                this.server  = server;
                windowOutput("服務正常監聽中：http://localhost:" + default_port+"\r\n");
                jbtn.setText("停止讀卡程式");
                while (runState)
                {
                    // The writer, reader and socket are closed in reverse order once the reply is
                    // written, or on continue.
                    try(Socket connection = server.accept();
                        Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    ){
                        if (runState){
                            windowOutput("客戶端要求資料："+ LocalDateTime.now().format(df) + "\r\n");

                            // A refused peer gets no HTTP response at all: continue closes the
                            // connection straight away.
                            if (!isLocalIP(connection)) {
                                windowOutput("只允許本地端IP！\r\n");
                                continue;
                            }

                            Map<String, String> responseContent = getContentByPath(in);
                            echo(out, responseContent);
                        }
                    }
                    catch(IOException e){

                    }
                }

            } 
            
            catch (IOException ex) {
                windowOutput("已偵測到有另一程式在" + default_port + "埠執行！已停止服務。\r\n");
                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
            }
    }

    
    public void stop(){
        runState=false;
        try {
            if (server!=null) server.close();
        } catch (IOException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
        windowOutput("已停止服務。\r\n");
    }
    public boolean getState(){
        return runState;
    }
    
    public void setWindowOutput(StyledDocument doc){
        this.doc=doc;
    }
    
    public void setJButton(JButton jbtn){
        this.jbtn=jbtn;
    }
    
    public void windowOutput(String content){
        try {
            doc.insertString(doc.getLength(), content, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parses in two states. It first looks for a GET line, then reads headers until a blank line
     * or end of stream. The parsed request and the reply fields (Origin, ResponseContentType,
     * HealthCardContent) share one map. Header names keep their case, and a repeated header keeps
     * its last value.
     */
    private Map<String, String> getContentByPath(BufferedReader in) throws IOException {
        Map<String, String> request = new HashMap<>();
        String tag = "REQUEST_PATH";
        String inputLine;
        // read the request line and headers up to the first empty line
        while ((inputLine = in.readLine()) != null && inputLine.length()>0) {
            
            // Lines before a matching GET line are skipped. If none matches, REQUEST_PATH stays
            // absent and the reply body is empty.
            if ("REQUEST_PATH".equals(tag)){
                Matcher ma = REG_GET.matcher(inputLine);
                if (ma.find()) {
                    request.put("REQUEST_PATH", ma.group("path"));
                    tag = "HEADER_SECTION";
                }
                continue;
            }
            else if ("HEADER_SECTION".equals(tag)){
                Matcher ma = REG_HEADER.matcher(inputLine);
                if (ma.find()){
                    request.put(ma.group("header").trim(), ma.group("headerContent").trim());
                }
            }
        }
        
        // Only an allowed Origin is echoed back to the client. Any other value, or a missing one,
        // is replaced with a fixed localhost origin.
        if (request.get("Origin") != null && 
                (request.get("Origin").matches(ALLOW_ORIGIN) || 
                request.get("Origin").matches(ALLOW_ORIGIN_LOCALHOST))) {
            request.put("Origin", request.get("Origin"));
        }
        else{
                request.put("Origin", "http://localhost:8084");
        }
        System.out.println(request.get("Origin"));
        
        if (request.get("REQUEST_PATH") != null){
            // The read command is matched without regard to case and answers with the card data
            // serialized to JSON.
            if (request.get("REQUEST_PATH").equalsIgnoreCase(readCommand)){
                Map<String, String> cardData = HealthCardReader.getData().get();
                request.put("HealthCardContent", JSONValue.toJSONString(cardData));
                request.put("ResponseContentType","application/json;charset=UTF-8;");
                
                // A result such as "FAIL1: ..." is also shown in the window. The JSON reply is
                // sent either way.
                if (cardData.get("result").matches("^FAIL\\d:.*")){
                    windowOutput(cardData.get("result")+"\r\n");
                }
            }
            else{
                request.put("ResponseContentType","text/plain;charset=UTF-8;");
                Matcher ma = setCSRFCommand.matcher(request.get("REQUEST_PATH"));
                
                if (ma.find()){
                    try {
                        // The token is URL-decoded and then decrypted before it is stored. Any
                        // exception in either step produces the fail JSON, still sent with status
                        // 200.
                        String local_csrf = URLDecoder.decode(ma.group("csrf"), "UTF-8");
                        HealthCardReader.setCsrf(AESHelper.getInstance().decrypt(local_csrf));
                        request.put("HealthCardContent", "{\"result\":\"success\"}");
                        windowOutput("登入token取得成功\r\n");
                    } catch (Exception e){
                        request.put("HealthCardContent", "{\"result\":\"fail\"}");
                        windowOutput("登入token錯誤\r\n");
                    }

                }
                else{
                    // Any other path gets a plain-text readiness message that names the port.
                    request.put("HealthCardContent", "讀卡機程式已就緒，監聽埠："+default_port);
                    request.put("ResponseContentType","text/plain;charset=UTF-8;");
                }

            }
        }
        else{
            request.put("HealthCardContent", "");
            request.put("ResponseContentType","text/plain;charset=UTF-8;");
        }
        return request;
    }
    
    
    
    /**
     * Always answers 200. Content-Length counts UTF-8 bytes rather than characters, because the
     * body may contain Chinese text: one character such as 讀 counts as 3. The count matches what
     * is sent, since the writer encodes in UTF-8.
     */
    private void echo(Writer out, Map<String, String> request) throws IOException {
        out.write("HTTP/1.1 200 OK\r\n");
        out.write("Access-Control-Allow-Origin: "+request.get("Origin")+"\r\n"); 
        out.write("Access-Control-Allow-Methods: GET\r\n"); 
        out.write("Cache-Control: no-cache\r\n");
        out.write("Content-Type: " + request.get("ResponseContentType") + "\r\n");
        out.write("Content-Length: " + request.get("HealthCardContent").getBytes(StandardCharsets.UTF_8).length + "\r\n");
        out.write("\r\n");  //end of header!!
        out.write(request.get("HealthCardContent"));
        out.flush();

        windowOutput("資料回傳成功。\r\n");
    }

    /**
     * Peers whose address is neither IPv4 nor IPv6, and sockets without an InetSocketAddress,
     * count as not local.
     */
    private boolean isLocalIP(Socket connection){
        SocketAddress socketAddress = connection.getRemoteSocketAddress();
        if (socketAddress instanceof InetSocketAddress) {
            InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
            if (inetAddress instanceof Inet4Address) {
                return Arrays.equals(Server.localhost_ipv4,inetAddress.getAddress());
            }
            if (inetAddress instanceof Inet6Address) {
                return Arrays.equals(Server.localhost_ipv6,inetAddress.getAddress());
            }
        }
        return false;
    }
    
    
}
